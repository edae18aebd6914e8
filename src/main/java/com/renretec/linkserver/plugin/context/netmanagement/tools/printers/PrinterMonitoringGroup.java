/*
 * Gathers the cover, marker and state printer alert specifications under one localized group name
 * and hands them to AbstractToolGroup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.printers;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class PrinterMonitoringGroup extends AbstractToolGroup
{
	/**
	 * Filled once by the static block below, in cover, marker, state order.
	 */
	public static List<NetworkManagementToolSpecification> ALERT_TYPES = new LinkedList<NetworkManagementToolSpecification>();
	
	static
	{
		ALERT_TYPES.add(PrinterCoverAlertBuilder.getType());
		ALERT_TYPES.add(PrinterMarkerAlertBuilder.getType());
		ALERT_TYPES.add(PrinterStateAlertBuilder.getType());
	}
	
	public PrinterMonitoringGroup()
	{
		super(Lres.get().getString("printerMonitoringGroup"), null, ALERT_TYPES);
	}

}
