/*
 * Collects the interface tools into one localized group, namely the utilization, down and
 * administrative-shutdown alerts plus the traffic, error and discard charts. The list is passed to
 * AbstractToolGroup together with the "nm_network_interface" key.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class NetworkInterfacesMonitoringGroup extends AbstractToolGroup
{
	/**
	 * Filled by a double-brace initializer when the class loads. The list is public, static and
	 * mutable, so any change to it affects every group instance.
	 */
	public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
	{
		{
			add(NetworkInterfaceUtilizationAlertBuilder.getType());
			add(NetworkInterfaceDownAlertBuilder.getType());
			add(NetworkInterfaceAdministrativeShutdownAlertBuilder.getType());
			add(new NetworkInterfaceTrafficChartSpecification());
			add(new NetworkInterfaceErrorsChartSpecification());
			add(new NetworkInterfaceDiscardsChartSpecification());
		}
	};

	public NetworkInterfacesMonitoringGroup()
	{
		super(Lres.get().getString("networkInterfacesMonitoringGroup"), "nm_network_interface", TOOL_TYPES);
	}
}
