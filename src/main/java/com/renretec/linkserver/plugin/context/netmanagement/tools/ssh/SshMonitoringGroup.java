/*
 * Groups SSH monitoring tools under a localized name; the group's only tool type is the SSH script
 * result alert.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ssh;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class SshMonitoringGroup extends AbstractToolGroup
{
  /**
   * Static and mutable, filled once when the class loads, and shared by every group instance.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
          {{
              add(new SSHScriptResultAlertSpecification());
    }};

  public SshMonitoringGroup ()
  {
    super(Lres.get().getString("sshMonitoringGroup"), null, TOOL_TYPES);
  }
}
