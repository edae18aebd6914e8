/*
 * Registers a resource builder with the repository manager whose build method creates the wireless
 * info widget for a given user. The builder's name, type, group and description come from the
 * constant and the two resource bundles. On build, the widget loads its layout from an XML
 * template next to this class, gets a validity rule and listener, and is passed to the widget
 * manager.
 */
package com.renretec.linkserver.plugin.context.netmanagement.wireless;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.util.ValidityListenerInfo;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WirelessMonitoring
{
  public static final String WIDGET = "wirelessInfo";

  private static final String WIDGET_TEMPLATE_NAME = WIDGET + ".xml";

  /**
   * Sole public entry point; the widget is registered only through it.
   */
  public static void createResources() throws ContextException, PluginException
  {
    ensureInfoWidgetExists();
  }

  private static void ensureInfoWidgetExists() throws ContextException, PluginException
  {
    String pattern = ContextUtils.widgetsContextName("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, WIDGET, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("wirelessInfo"), true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        Widget widget = new Widget(getName(), getDescription());
        widget.setResourceBundle(Lres.class.getName());

        try
        {
          // The anonymous subclass shares this package, so the relative template name resolves
          // beside WirelessMonitoring.
          widget.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(WIDGET_TEMPLATE_NAME)));
        }
        catch (Exception ex)
        {
          // Any failure while importing the template is rethrown as a ContextException.
          throw new ContextException(ex);
        }

        // The widget counts as valid only where the context has the cDot11ActiveDevicesTable
        // variable.
        widget.setValidityExpression("hasVariable({.:}, \"cDot11ActiveDevicesTable\")");
        widget.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "synchronized"));

        WidgetManager.get().create(username, widget);
      }
    });
  }
}
