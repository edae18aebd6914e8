/*
 * Groups the three HTTP alert specifications under a localized group name and hands the shared
 * TOOL_TYPES list to the base class.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.http;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class HttpMonitoringGroup extends AbstractToolGroup
{
  /**
   * Double-brace initialization fills the list once at class load, and every HttpMonitoringGroup
   * instance receives this same list object.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
  {
    {
      add(new HttpIncorrectReplyCodeAlertSpecification());
      add(new HttpWordInContentAlertSpecification());
      add(new HttpReplyChangedAlertSpecification());
    }
  };
  
  public HttpMonitoringGroup()
  {
    super(Lres.get().getString("httpMonitoringGroup"), null, TOOL_TYPES);
  }
}
