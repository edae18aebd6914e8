/*
 * Declares a threshold alert on Windows memory counters read from the
 * Win32_PerfFormattedData_PerfOS_Memory variable. The alert needs no row selection, so
 * createBuilder returns the generic variable-against-threshold builder directly and passes an
 * empty units string. The constructor supplies the fixed defaults and the map of counters the user
 * may pick as the aspect. The same static VARIABLE, ASPECTS and OPERATION_SPEC go both to the
 * parent and to each builder, which keeps the specification and its builders consistent.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ThresholdComparisonExplanator;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAgainstThresholdComparisonAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAspectThresholdComparisonAlertSpecification;

import java.util.HashMap;
import java.util.Map;

public final class MemoryWmiAlertSpecification extends VariableAspectThresholdComparisonAlertSpecification
{
	private static final String										NAME					= "wmiMemory";
	
	private static final String										DESCRIPTION				=
			Lres.get().getString("alertWmiMemory");
	
	/**
	 * 15 * 60 * 1000 = 900000, a quarter of the 3600000 used by the disk free space alert.
	 */
	private static final long										DEFAULT_PERIOD			= 15 * 60 * 1000L;
	private static final long										DEFAULT_DELAY			= 1L;
	private static final int										DEFAULT_LEVEL			= 3;
	
	static final String												DEFAULT_COMPARISON		= "<";
	/**
	 * One default is shared by every aspect, whatever the scale of the chosen counter.
	 */
	static final int												DEFAULT_THRESHOLD		= 1000000;
	
	public static final String										VARIABLE				=
			"Win32_PerfFormattedData_PerfOS_Memory";
	
	/**
	 * Keys are the counter column names offered as aspects, and values are their localized labels.
	 * As a HashMap, it does not iterate in insertion order.
	 */
	public static final Map<String, String>							ASPECTS					= new HashMap<String, String>()
																							{
																								{
																									put("AvailableBytes",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectAvailableBytes"));
																									put("CacheBytes",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectCacheBytes"));
																									put("AvailableBytes",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectAvailableBytes"));
																									put("CacheFaultsPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectCacheFaultsPerSec"));
																									put("PageFaultsPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectPageFaultsPerSec"));
																									put("PageReadsPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectPageReadsPerSec"));
																									put("PagesInputPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectPageInputsPerSec"));
																									put("PagesOutputPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectPageOutputPerSec"));
																									put("PageWritesPerSec",
																											Lres.get()
																													.getString(
																															"wmiMemoryAspectPageWritesPerSec"));
																								}
																							};
	
	/**
	 * Declares the comparison as a numerical one. It is package-private, so other classes in this
	 * package can reuse it.
	 */
	static final OperationSpecification								OPERATION_SPEC			=
			new OperationSpecification("comparison",
					Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON,
					new ThresholdComparisonExplanator());
	
	
	public MemoryWmiAlertSpecification()
	{
		super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, DEFAULT_COMPARISON, DEFAULT_THRESHOLD,
				VARIABLE, ASPECTS, OPERATION_SPEC);
	}
	
	
	/**
	 * Neither the device context nor the caller is consulted, because the generic builder works
	 * from the record and the static definitions alone.
	 */
	@Override
	public ToolBuilder createBuilder(DataRecord alertDataRecord, @SuppressWarnings("unused") DeviceContext aDeviceContext,
			@SuppressWarnings("unused") CallerController aCallerController)
	{
		return new VariableAgainstThresholdComparisonAlertBuilder(alertDataRecord, VARIABLE, OPERATION_SPEC, ASPECTS,
				"");
	}
	
}
