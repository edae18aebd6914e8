/*
 * Groups the five Apache monitoring tools (the requests, traffic and busy-worker alerts, the HTTP
 * error alert and the chart) under one localized group name and the string nm_apache.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.apache;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class ApacheMonitoringGroup extends AbstractToolGroup {
  /**
   * List order is the order handed to the base group; the list is built once, when this class
   * loads, by calling each tool's getType.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>() {
    {
      add(ApacheRequestsOverloadAlertBuilder.getType());
      add(ApacheTrafficOverloadAlertBuilder.getType());
      add(ApacheBusyWorkersAlertBuilder.getType());
      add(ApacheHttpErrorAlertBuilder.getType());
      add(ApacheChartBuilder.getType());
    }
  };

  public ApacheMonitoringGroup() {
    super(Lres.get().getString("apacheMonitoringGroup"), "nm_apache", TOOL_TYPES);
  }
}
