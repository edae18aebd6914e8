/*
 * Builds each user's quick-start widget from the scadaQuickStart.xml template; the autorun action
 * in ScadaContextPlugin launches it under the same name. Unlike the demo widgets, it is not added
 * to the demo widgets group, and it carries a resource bundle name.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.ResourceAccessor;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.scada.resource.ResourceClass;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.io.IOException;

final class ScadaQuickStartWidgetBuilder extends DefaultResourceBuilder
{
  public static final String SCADA_QUICK_START = "scadaQuickStart";

  /**
   * Yields "scadaQuickStart.xml", resolved relative to the ResourceClass package.
   */
  public static final String SCADA_QUICK_START_FILE = SCADA_QUICK_START + ".xml";

  ScadaQuickStartWidgetBuilder()
  {
    super(1, ContextUtils.widgetsContextPath("%"), SCADA_QUICK_START,
        Cres.get().getString("widget"), Cres.get().getString("rcSH"), Lres.get().getString("quickStart"), true);
  }

  @Override
  public void build(String username) throws ContextException
  {
    try
    {
      Widget widget = new Widget(getName(), getDescription());
      widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(SCADA_QUICK_START_FILE))));
      widget.setType(Widget.TYPE_ABSOLUTE);
      // The widget records the bundle name of Lres as its resource bundle.
      widget.setResourceBundle(ResourceAccessor.getBundleName(Lres.class));
      WidgetManager.get().create(username, widget);
    } catch (IOException ex)
    {
      // Read failures are rethrown as ContextException, keeping the message and the cause.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
