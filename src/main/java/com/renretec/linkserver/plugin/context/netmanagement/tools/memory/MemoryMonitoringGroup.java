/*
 * Groups the memory monitoring tools under a localized title and the "nm_memory" key by passing
 * the shared TOOLS list to the base tool group; the list holds one entry, the memory utilization
 * chart specification.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.memory;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class MemoryMonitoringGroup extends AbstractToolGroup
{
  /**
   * Public and static, so every group instance and any other caller share this one list; an
   * instance initializer in an anonymous LinkedList subclass fills it once, at class load.
   */
  public static List<NetworkManagementToolSpecification> TOOLS = new LinkedList<NetworkManagementToolSpecification>()
  {{
      add(MemoryUtilizationChartBuilder.getType());
  }};
  
  public MemoryMonitoringGroup()
  {
    super(Lres.get().getString("memoryMonitoringGroup"), "nm_memory", TOOLS);
  }
}
