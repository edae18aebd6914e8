/*
 * Groups the CPU load chart and the WMI CPU alert under one localized tool group with the id
 * "nm_cpu".
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.cpu;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class CpuMonitoringGroup extends AbstractToolGroup {

  /**
   * A static list filled once by an instance initializer, chart first and alert second; every
   * group instance is given this same list.
   */
  public static List<NetworkManagementToolSpecification> TOOLS = new LinkedList<NetworkManagementToolSpecification>() {

    {
      add(CpuLoadChartBuilder.getType());
      add(new CpuWmiAlertSpecification());
    }
  };

  public CpuMonitoringGroup() {
    super(Lres.get().getString("cpuMonitoringGroup"), "nm_cpu", TOOLS);
  }

}
