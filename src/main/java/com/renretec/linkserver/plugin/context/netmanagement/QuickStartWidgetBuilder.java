/*
 * Resource builder that creates the network-management quick-start widget for a user. The
 * constructor fixes its name and its description texts. build reads the template file from the
 * classpath, marks the widget absolute, links this package's bundle and hands it to the widget
 * manager.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.io.IOException;

final class QuickStartWidgetBuilder extends DefaultResourceBuilder {

  QuickStartWidgetBuilder() {
    super(
        1,
        ContextUtils.widgetsContextName("%"),
        NetworkManagementContextPlugin.WIDGET_QUICK_START,
        Cres.get().getString("widget"),
        Cres.get().getString("rcNM"),
        Lres.get().getString("nmQuickStart"),
        true
    );
  }

  @Override
  public void build(String username) throws ContextException {
    try {
      Widget widget = new Widget(getName(), getDescription());
      // The template is kept as raw text decoded with the platform default charset, rather than
      // imported the way the Apache widget's XML is.
      widget.setTemplate(new String(Util.readStream(getClass().getResourceAsStream(NetworkManagementContextPlugin.NETWORK_MANAGER_QUICK_START_FILE_NAME))));
      widget.setType(Widget.TYPE_ABSOLUTE);
      widget.setResourceBundle(Lres.class.getName());
      WidgetManager.get().create(username, widget);
    } catch (IOException ex) {
      // Read failures surface as a ContextException that carries the original message.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
