/*
 * Gathers the storage-related tools into one group with a localized title and "nm_disk" as its
 * second argument. The group holds the hrStorageTable alert and chart and the two WMI alerts for
 * disk free space and memory. The list is built once when the class loads and is shared by every
 * instance.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class StorageVolumesMonitoringGroup extends AbstractToolGroup
{
	/**
	 * The order of the calls fixes the order of the list. StorageUsageChartBuilder.getType returns
	 * its shared TYPE, while the other three calls create new specification objects, each exactly
	 * once.
	 */
	public static List<NetworkManagementToolSpecification>	TOOLS	=
			new LinkedList<NetworkManagementToolSpecification>()
																	{
																		{
																			
																			add(StorageSpaceAlertBuilder.getType());
																			add(StorageUsageChartBuilder.getType());
																			add(new DiskFreeSpaceWmiAlertSpecification());
																			add(new MemoryWmiAlertSpecification());
																		}
																	};
																                                              
																   
	public StorageVolumesMonitoringGroup()
	{
		super(Lres.get().getString("storageVolumesMonitoringGroup"), "nm_disk", TOOLS);
	}
}
