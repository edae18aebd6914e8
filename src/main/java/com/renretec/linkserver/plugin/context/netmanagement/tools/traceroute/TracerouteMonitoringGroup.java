/*
 * Bundles the four traceroute alert specifications into one localized tool group, passing null as
 * the group's second argument.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class TracerouteMonitoringGroup extends AbstractToolGroup
{
  /**
   * Static and filled once by an instance initializer of an anonymous LinkedList subclass. Every
   * group instance receives this same list, in the order added.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
  {
    {
      add(new TracerouteCertainHopAlertSpecification());
      add(new TracerouteHopsNumberAlertSpecification());
      add(new TracerouteHopsNumberChangedAlertSpecification());
      add(new TracerouteHopTimeExceedsAlertSpecification());
    }
  };
  
  public TracerouteMonitoringGroup()
  {
    super(Lres.get().getString("tracerouteMonitoringGroup"), null, TOOL_TYPES);
  }
}
