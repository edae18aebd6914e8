/*
 * Builds the per-user network overview dashboard. It first creates an empty dashboard from this
 * builder's name and description, then adds elements one at a time through the dashboard manager.
 * The elements come from four sources: the device-group tree and the alert log from the base
 * class, query-backed tables from QueryResults, a services status EditData wrapped in a default
 * element builder, and named widgets. Every element is built with the same username, so the
 * context names inside each expression resolve to that user's contexts.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DefaultDashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public class NetworkDashboardBuilder extends DashboardBuilder {

  public NetworkDashboardBuilder() {
    // The context pattern and the type description key are the same as in the other dashboard
    // builders; only the name and the localized description differ.
    super(ContextUtils.dashboardsContextName("%"), "networkOverview", Cres.get().getString("dashboard"), Lres.get().getString("networkOverview"));
  }

  @Override
  public void build(String username) throws ContextException {
    DashboardManager dhm = DashboardManager.get();
    Dashboard d = new Dashboard(getName(), getDescription());
    // The dashboard has to be created first, because every later addElement call takes the context
    // that create returns.
    DashboardContext dc = dhm.create(username, d);

    dhm.addElement(dc, new DeviceGroupsTree().build(username, new WindowLocation(1, 0)));

    QueryResults cpuLoadTop10 = new QueryResults(Lres.get().getString("cpuLoadTop10"), "cpuTop10", "nm_cpu");
    dhm.addElement(dc, cpuLoadTop10.build(username, new WindowLocation(1, 1)));

    QueryResults diskUsageTop10 = new QueryResults(Lres.get().getString("diskVolumesUtilizationTop10"), "volumesUtilizationTop10", "nm_disk");
    dhm.addElement(dc, diskUsageTop10.build(username, new WindowLocation(1, 1)));

    QueryResults processCpuTop10 = new QueryResults(Lres.get().getString("processCpuLoadTop10"), "processTop10Cpu", "nm_cpu");
    dhm.addElement(dc, processCpuTop10.build(username, new WindowLocation(1, 2)));

    QueryResults processMemoruTop10 = new QueryResults(Lres.get().getString("processMemoryTop10"), "processTop10Memory", "nm_memory");
    dhm.addElement(dc, processMemoruTop10.build(username, new WindowLocation(1, 2)));

    // A null icon id is passed on to EditData, so this table carries no icon, unlike the other
    // query tables.
    QueryResults currentProblems = new QueryResults(Lres.get().getString("currentProblems"), "currentProblems", null);
    dhm.addElement(dc, currentProblems.build(username, new WindowLocation(0, 0)));

    dhm.addElement(dc, new AlertsLog().build(username, new WindowLocation(0, 0)));

    // This command is built directly rather than through QueryResults because its expression calls
    // a netmanagement function instead of reading a query's data; the 60000L argument matches the
    // one EditExpressionData passes.
    EditData services = new com.renretec.aggregate.common.action.command.EditData(Lres.get().getString("servicesStatus"), null, "{netmanagement:servicesStatus()}", 60000L);
    dhm.addElement(dc, new DefaultDashboardElementBuilder(services).build(username, new WindowLocation(0, 0)));

    // A single variable is reused for the widgets; each builder is created, built and added before
    // the variable is reassigned.
    DashboardElementBuilder b;

    b = new WidgetElementBuilder(Lres.get().getString("interfaceTrafficTop10"), "trafficTop10");
    dhm.addElement(dc, b.build(username, new WindowLocation(2, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("responseTimeTop10"), "pingTimeTop10");
    dhm.addElement(dc, b.build(username, new WindowLocation(2, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("networkInterfacesByTypeChart"), "interfacesByType");
    dhm.addElement(dc, b.build(username, new WindowLocation(2, 0)));
  }
}
