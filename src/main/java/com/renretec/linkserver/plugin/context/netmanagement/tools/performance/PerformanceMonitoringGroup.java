/*
 * Groups the service response-time tracker and alert specifications under a localized title,
 * passing null where the network interface group passes a key string.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.performance;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class PerformanceMonitoringGroup extends AbstractToolGroup
{
	/**
	 * Built once at class load. Both entries share the name "serviceResponseTime" but come from
	 * different specification types.
	 */
	public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
	{
		{
			add(new ServiceResponseTimeTrackerSpecification());
			add(new ServiceResponseTimeAlertSpecification());
		}
	};
	
	public PerformanceMonitoringGroup()
	{
		super(Lres.get().getString("performanceMonitoringGroup"), null, TOOL_TYPES);
	}
}
