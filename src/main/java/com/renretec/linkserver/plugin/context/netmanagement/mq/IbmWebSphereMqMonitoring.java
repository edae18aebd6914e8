/*
 * Registers a per-user dashboard for message-queue devices and sets synchronization timing for
 * three device settings: channels, listeners and queues. createResources adds the dashboard
 * builder to the repository and then defines the synchronization options. The builder's
 * buildContext creates one relative dashboard. It is valid only for contexts of the mq device
 * type, and it holds one data table per setting. The reference names below link each table, its
 * validity check and its synchronization options to the same setting.
 */
package com.renretec.linkserver.plugin.context.netmanagement.mq;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DataTableElementBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkManagementGroupResourceBuilder;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Dimension;

public class IbmWebSphereMqMonitoring
{

  /**
   * Key for the dashboard name and the Lres title; the three after it are used both as Lres keys
   * and as element names.
   */
  private final static String IBM_WEB_SPHERE = "ibmWebSphere";
  private final static String IBM_WEB_SPHERE_CHANNELS = "ibmWebSphereChannels";
  private final static String IBM_WEB_SPHERE_LISTENERS = "ibmWebSphereListeners";
  private final static String IBM_WEB_SPHERE_QUEUES = "ibmWebSphereQueues";

  /**
   * Setting names read by the dashboard expressions and passed to defineSynchronizationOptions;
   * renaming one in only one of those places breaks the link between them.
   */
  private final static String IBM_WEB_SPHERE_CHANNELS_REFERRENCE = "channels";
  private final static String IBM_WEB_SPHERE_LISTENERS_REFERRENCE = "listeners";
  private final static String IBM_WEB_SPHERE_QUEUES_REFERRENCE = "queues";


  /**
   * Dashboards are registered before synchronization options are defined.
   */
  public static void createResources()
  {
    createDashboards();
    setSynchronizationOptions();
  }

  private static void createDashboards()
  {
    // Creating DashboardResourceBuilder
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(
        ContextUtils.dashboardsContextPath("%"), IBM_WEB_SPHERE,
        Cres.get().getString("dashboard"), Cres.get().getString("rcNM"),
        Lres.get().getString("ibmWebSphereMonitoring"), Lres.get().getString("ibmWebSphere"), false)
    {
      // Runs for each user who builds the dashboard and returns the new dashboard context.
      @Override
      public EditableChildContext buildContext(String username) throws ContextException
      {
        DashboardManager dashboardManager = DashboardManager.get();

        // Creating dashboard
        Dashboard dashboard = new Dashboard(getName(), getDescription());
        // Expression that joins the fixed prefix with the description of the context the dashboard
        // is shown for.
        dashboard.setTitle("'IBM WebSphere MQ - ' + {.#description}");
        dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        dashboard.setColumns(1);
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        // For example, this yields {.:#type} == "<type>", where <type> is what
        // ContextUtils.createType returns for DeviceContext and "mq".
        dashboard.setValidityExpression("{.:#type} == \"" + ContextUtils.createType(DeviceContext.class, "mq") + "\"");
        // Ties validity to the "synchronized" event of device contexts matched by the two
        // wildcards.
        dashboard.addValidityListener(
            new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
        // The dashboard must exist first, because each addElement call below needs the context
        // created here.
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

        // Adding "channels" element
        DashboardElementBuilder builder = new DataTableElementBuilder("{.:" + IBM_WEB_SPHERE_CHANNELS_REFERRENCE + "}",
            Lres.get().getString(IBM_WEB_SPHERE_CHANNELS), IBM_WEB_SPHERE_CHANNELS);
        // For example, this gives hasVariable({.:},"channels"), so the table only appears when the
        // context has that setting.
        builder.setValidityExpression("hasVariable({.:},\"" + IBM_WEB_SPHERE_CHANNELS_REFERRENCE + "\")");
        // Each table is 700 wide; the channels table is 150 high.
        dashboardManager.addElement(dashboardContext,
            builder.build(username, new WindowLocation(0, new Dimension(700, 150))));

        // Adding "listeners" element
        builder = new DataTableElementBuilder("{.:" + IBM_WEB_SPHERE_LISTENERS_REFERRENCE + "}",
            Lres.get().getString(IBM_WEB_SPHERE_LISTENERS), IBM_WEB_SPHERE_LISTENERS);
        // Same pattern, checking for "listeners".
        builder.setValidityExpression("hasVariable({.:},\"" + IBM_WEB_SPHERE_LISTENERS_REFERRENCE + "\")");
        dashboardManager.addElement(dashboardContext,
            builder.build(username, new WindowLocation(0, new Dimension(700, 500))));

        // Adding "queues" element
        builder = new DataTableElementBuilder("{.:" + IBM_WEB_SPHERE_QUEUES_REFERRENCE + "}",
            Lres.get().getString(IBM_WEB_SPHERE_QUEUES), IBM_WEB_SPHERE_QUEUES);
        // Same pattern, checking for "queues".
        builder.setValidityExpression("hasVariable({.:},\"" + IBM_WEB_SPHERE_QUEUES_REFERRENCE + "\")");
        dashboardManager.addElement(dashboardContext,
            builder.build(username, new WindowLocation(0, new Dimension(700, 600))));

        // Returns the dashboard with all three elements already added.
        return dashboardContext;
      }
    });
  }

  /**
   * Applies the same two durations to all three settings.
   */
  private static void setSynchronizationOptions()
  {
    // 7*24*60*60*1000L = 604,800,000 ms (one week) and 60*10*1000L = 600,000 ms (ten minutes). The
    // L suffix makes the products long.
    Server.getDeviceManager().defineSynchronizationOptions(IBM_WEB_SPHERE_CHANNELS_REFERRENCE,
        new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000L, 60 * 10 * 1000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(IBM_WEB_SPHERE_LISTENERS_REFERRENCE,
        new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000L, 60 * 10 * 1000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(IBM_WEB_SPHERE_QUEUES_REFERRENCE,
        new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000L, 60 * 10 * 1000L), false);
  }
}
