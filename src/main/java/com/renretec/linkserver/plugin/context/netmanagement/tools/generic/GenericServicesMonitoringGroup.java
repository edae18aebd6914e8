/*
 * Wraps the single TCP/UDP reply alert specification in a tool group with a localized title. The
 * base class gets a shared static list and null as its second argument.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.generic;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class GenericServicesMonitoringGroup extends AbstractToolGroup {

  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>() {

    {
      add(new TcpUdpAlertSpecification());
    }
  };

  public GenericServicesMonitoringGroup() {
    super(Lres.get().getString("genericMonitoringGroup"), null, TOOL_TYPES);
  }
}
