/*
 * Builds the per-user Top 10 dashboard, made up only of QueryResults tables, each reading one
 * named query's data through an expression bound to the user's query context. The dashboard is
 * created first, then each table is built and added in turn through the dashboard manager, in the
 * order of the addElement calls. Each entry pairs a localized title with a query name and an icon
 * id, and several entries share the same location arguments.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

/**
 * Declared final, unlike the other builders, so this layout cannot be altered by subclassing.
 */
public final class Top10DashboardBuilder extends DashboardBuilder {

  public Top10DashboardBuilder() {
    super(ContextUtils.dashboardsContextName("%"), "top10", Cres.get().getString("dashboard"), Lres.get().getString("top10"));
  }

  @Override
  public void build(String username) throws ContextException {
    DashboardManager dhm = DashboardManager.get();
    Dashboard d = new Dashboard(getName(), getDescription());
    // Creation must come before the tables, because each addElement call needs the context
    // returned here.
    DashboardContext dc = dhm.create(username, d);

    QueryResults cpuLoadTop10 = new QueryResults(Lres.get().getString("cpuLoadTop10"), "cpuTop10", "nm_cpu");
    dhm.addElement(dc, cpuLoadTop10.build(username, new WindowLocation(1, 0)));

    // The four interface tables share one icon id and the same location arguments, 1 and 1.
    QueryResults trafficTop10 = new QueryResults(Lres.get().getString("interfaceTrafficTop10"), "trafficTop10", "nm_network_interface");
    dhm.addElement(dc, trafficTop10.build(username, new WindowLocation(1, 1)));

    QueryResults bandwitchTop10 = new QueryResults(Lres.get().getString("interfaceBandwidthUtilizationTop10"), "bandwidthTop10", "nm_network_interface");
    dhm.addElement(dc, bandwitchTop10.build(username, new WindowLocation(1, 1)));

    QueryResults errorsTop10 = new QueryResults(Lres.get().getString("interfaceErrorsTop10Hour"), "interfaceErrorsTop10", "nm_network_interface");
    dhm.addElement(dc, errorsTop10.build(username, new WindowLocation(1, 1)));

    QueryResults discardsTop10 = new QueryResults(Lres.get().getString("interfaceDiscardsTop10Hour"), "interfaceDiscardsTop10", "nm_network_interface");
    dhm.addElement(dc, discardsTop10.build(username, new WindowLocation(1, 1)));

    QueryResults processCpuTop10 = new QueryResults(Lres.get().getString("processCpuLoadTop10"), "processTop10Cpu", "nm_cpu");
    dhm.addElement(dc, processCpuTop10.build(username, new WindowLocation(1, 2)));

    QueryResults processMemoruTop10 = new QueryResults(Lres.get().getString("processMemoryTop10"), "processTop10Memory", "nm_memory");
    dhm.addElement(dc, processMemoruTop10.build(username, new WindowLocation(1, 2)));

    // From here on, the tables use location arguments starting with 3, and the last two share 3
    // and 2.
    QueryResults diskUsageTop10 = new QueryResults(Lres.get().getString("diskVolumesUtilizationTop10"), "volumesUtilizationTop10", "nm_disk");
    dhm.addElement(dc, diskUsageTop10.build(username, new WindowLocation(3, 0)));

    QueryResults memoryUsageTop10 = new QueryResults(Lres.get().getString("memoryUsageTop10"), "memoryUsageTop10", "nm_memory");
    dhm.addElement(dc, memoryUsageTop10.build(username, new WindowLocation(3, 1)));

    QueryResults responseTimeTop10 = new QueryResults(Lres.get().getString("responseTimeTop10"), "pingTimeTop10", "nm_availability");
    dhm.addElement(dc, responseTimeTop10.build(username, new WindowLocation(3, 2)));

    // Any ContextException raised while building the dashboard propagates to the caller, since
    // build declares it.
    QueryResults packetLossTop10 = new QueryResults(Lres.get().getString("packetLossRateTop10"), "pingPacketLossOver10", "nm_availability");
    dhm.addElement(dc, packetLossTop10.build(username, new WindowLocation(3, 2)));
  }
}
