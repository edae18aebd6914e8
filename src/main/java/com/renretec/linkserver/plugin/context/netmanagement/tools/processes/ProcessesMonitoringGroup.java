/*
 * Groups the process monitoring tools, which are CPU, memory and instance-count alerts plus
 * process count and instance-count charts, into one tool group using a localized title and the
 * "nm_processes" identifier. Two of the WMI alerts are created as fresh specification objects. The
 * two instance-count charts receive the device context and caller, because their parameter formats
 * list the device's current processes when they are built.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;

public class ProcessesMonitoringGroup extends AbstractToolGroup
{
  public ProcessesMonitoringGroup(final DefaultDeviceContext aDeviceContext,
                                  final CallerController aCallerController)
  {
    super(Lres.get().getString("processesMonitoringGroup"), "nm_processes", new LinkedList<NetworkManagementToolSpecification>()
    {
      {
        add(HighProcessCpuUsageAlertBuilder.getType());
        add(HighProcessMemoryUsageAlertBuilder.getType());
        add(ProcessInstancesAlertBuilder.getType());
        add(new ProcessWmiAlertSpecification());
        add(new ProcessInstanceCountWmiAlertSpecification());
        add(ProcessCountChartBuilder.getType());
        // These two chart types take the device and caller so their process pickers can be filled
        // from that device's current data.
        add(ProcessInstanceCountChartBuilder.getType(aDeviceContext, aCallerController));
        add(ProcessCountWmiChartBuilder.getType());
        add(ProcessInstanceCountWmiChartBuilder.getType(aDeviceContext, aCallerController));
        
      }
    });
  }
}
