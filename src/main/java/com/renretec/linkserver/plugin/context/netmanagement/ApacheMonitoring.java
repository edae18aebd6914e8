/*
 * Registers with the shared repository manager a builder that creates the "apacheInfo" widget for
 * a user on demand. createResources only delegates to ensureInfoWidgetExists. The anonymous
 * builder's build loads the bundled XML template and attaches this package's bundle. It also sets
 * a validity expression and a listener before handing the widget to the widget manager.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.util.ValidityListenerInfo;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class ApacheMonitoring {

  /**
   * Resource name of the widget, also used as the key of its description in this package's bundle.
   */
  public static final String WIDGET = "apacheInfo";
  private static final String WIDGET_TEMPLATE_NAME = "apacheInfo.xml";

  public static void createResources() throws ContextException, PluginException {
    ensureInfoWidgetExists();
  }

  private static void ensureInfoWidgetExists() throws ContextException, PluginException {
    String pattern = ContextUtils.widgetsContextName("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, WIDGET,
        Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(WIDGET), true) {

      @Override
      public void build(String username) throws ContextException {
        Widget widget = new Widget(this.getName(), this.getDescription());
        widget.setResourceBundle(Lres.class.getName());

        try {
          // The template is resolved relative to the anonymous class, which lives in this package;
          // any failure, such as a missing resource, is rethrown as a ContextException.
          widget.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(WIDGET_TEMPLATE_NAME)));
        } catch (Exception ex) {
          throw new ContextException(ex);
        }

        // The widget counts as valid only when all three server variables are present.
        widget.setValidityExpression("hasVariable({.:}, \"serverName\") && hasVariable({.:}, \"serverVersion\") && hasVariable({.:}, \"serverBuilt\")");
        widget.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "synchronized"));

        WidgetManager.get().create(username, widget);
      }
    });
  }

}
