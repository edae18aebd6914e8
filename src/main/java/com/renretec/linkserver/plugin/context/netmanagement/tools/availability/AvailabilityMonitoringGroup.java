/*
 * Groups four availability tools, two ping charts, a service state chart and a service-offline
 * alert, under a localized title and the key nm_availability.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class AvailabilityMonitoringGroup extends AbstractToolGroup
{
  /**
   * An instance initializer of an anonymous list subclass fills this list, and the base group
   * receives the tools in this add order.
   */
  public static List <NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList <> ()
  {
    {
      add(PingTimeChartBuilder.getType());
      add(PingPacketLossChartBuilder.getType());
      add(new ServiceStateChartSpecification());
      add(new ServiceIsOfflineAlertSpecification());
    }
  };
  
  public AvailabilityMonitoringGroup()
  {
    super(Lres.get().getString("availabilityMonitoringGroup"), "nm_availability", TOOL_TYPES);
  }
}
