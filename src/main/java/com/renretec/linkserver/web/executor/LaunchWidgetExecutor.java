/*
 * Opens a widget player applet in a session dashboard for the widget context named in the command.
 * The template is imported so that the applet can be sized to the widget's root panel. Connection
 * details come from the session and from the server configuration. The applet is added under the
 * session lock and rendered, and the action returns at once with no data.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.controller.Applet;
import com.renretec.web.controller.Dashboard;

public class LaunchWidgetExecutor extends WebExecutor {

  private static final String WIDGET_PLAYER_APPLET_PATH = "com.renretec.aggregate.common.widget.runtime.WidgetPlayerApplet";

  public LaunchWidgetExecutor() {
    super("launchWidget");
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand) {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    DataRecord rec = cmd.getParameters().rec();
    String widget = rec.getString("widgetContext");
    Applet applet = new Applet(getSessionContext(), WIDGET_PLAYER_APPLET_PATH);
    String template = rec.getString("template");
    // Any failure while importing the template or setting up the applet is rethrown unchecked, so
    // the action fails before the applet is shown.
    try {
      WidgetTemplate wt = WidgetExport.importWidget(template);
      applet.setWidth(wt.getRootPanel().getWidth());
      applet.setHeight(wt.getRootPanel().getHeight());
      Server.getContextManager().get(rec.getString("defaultContext"), getSessionContext().getCallerController());
      applet.setTitle(cmd.getTitle());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // The address is chosen in this order: the session's client address, then the configured
    // server IP when it is non-empty, then the configured host name. Example: with no client
    // address and an empty IP string, the host name is used.
    String server = getSessionContext().getAddressForClient();
    if (server == null) {
      String ip = Server.getConfig().getServerIp();
      if (ip != null && ip.length() > 0) {
        server = ip;
      } else {
        server = Server.getConfig().getServerHostName();
      }
    }
    applet.setServer(server);
    applet.setWidget(widget);
    // The applet is given the session's username and password and the configured client port.
    applet.setLogin(getSessionContext().getUsername());
    applet.setPassword(getSessionContext().getPassword());
    applet.setPort(Server.getConfig().getClientPort());
    applet.setDefaultContext(rec.getString("defaultContext"));
    getSessionContext().lockAndExecute(new Runnable() {
      @Override
      public void run() {
        // The dashboard is requested with a null name, and the applet goes into its top frame at
        // index 0.
        getSessionContext().getFrameModel().getDashboard(null).addTable(Dashboard.Constraints.TOP_FRAME, applet, 0);
      }
    });
    getSessionContext().render();
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }

}
