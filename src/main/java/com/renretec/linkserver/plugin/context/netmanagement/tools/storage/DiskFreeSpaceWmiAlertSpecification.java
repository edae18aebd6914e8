/*
 * Defines a threshold alert on the free space of one logical disk, read from the device's
 * Win32_LogicalDisk variable. The constructor hands fixed defaults to the parent specification: an
 * hourly period, a "<" comparison, a threshold of 500000000 and a single FreeSpace aspect. When
 * parameters are built, a disk selector is filled from the DeviceID column of the live table.
 * createBuilder then passes the saved record to the inner builder, which reads the chosen disk
 * back and embeds it in the trigger expression.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ThresholdComparisonExplanator;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAgainstThresholdComparisonAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAspectThresholdComparisonAlertSpecification;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiskFreeSpaceWmiAlertSpecification extends VariableAspectThresholdComparisonAlertSpecification
{
	/**
	 * Narrows the generic variable-against-threshold trigger to one row of the table by combining
	 * the parent's aspect, comparison and threshold with the disk picked in the parameters.
	 */
	private final class DiskFreeSpaceWmiAlertBuilder extends VariableAgainstThresholdComparisonAlertBuilder
	{
		private String diskName;
		
		private DiskFreeSpaceWmiAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString,
				OperationSpecification anOperationSpecification, Map<String, String> aspectsMap, String unitsString)
		{
			super(alertDataRecord, variableTriggerVariableString, anOperationSpecification, aspectsMap, unitsString);
			// Reads the value of the selector added in createSpecificDefaultParameterTableFormat,
			// so FIELD_DISK must stay the same in both places.
			this.diskName = getParametersDataRecord(alertDataRecord).getString(FIELD_DISK);
		}

		
		@Override
		public String getVariableTriggerExpression(@SuppressWarnings("unused") DeviceContext aDeviceContext)
		{
			// Produces select( {}, aspect, "DeviceID", disk ) followed by the comparison and the
			// threshold. For example, aspect FreeSpace, disk C:, comparison < and threshold
			// 500000000 give select( {}, "FreeSpace", "DeviceID", "C:")<500000000.
			return "select( {}, \"" + aspect + "\", \"" + DISK_ID_FIELD + "\", \"" + diskName + "\")" + 
					comparison.getValue() + threshold;
		}
	}
	
	private static final String								NAME					= "wmiDiskFreeSpace";
	
	private static final String								DESCRIPTION				=
			Lres.get().getString("alertWmiDiskFreeSpace");
	
	/**
	 * Equal to 60 * 60 * 1000.
	 */
	private static final long								DEFAULT_PERIOD			= 3600000L;
	private static final long								DEFAULT_DELAY			= 1L;
	private static final int								DEFAULT_LEVEL			= 3;
	
	static final String										DEFAULT_COMPARISON		= "<";
	static final int										DEFAULT_THRESHOLD		= 500000000;
	
	public static final String								VARIABLE				= "Win32_LogicalDisk";
	
	private static final String								FIELD_DISK				= "diskName";
	
	/**
	 * The same column supplies the selector values below and picks the row in the trigger
	 * expression, so a saved disk name matches the row it came from.
	 */
	private static final String								DISK_ID_FIELD			= "DeviceID";
	
	public static final Map<String, String>					ASPECTS					= new HashMap<String, String>()
	{
		{
			put("FreeSpace", Lres.get().getString("wmiDiskFreeSpace"));
		}
	};
	
	static final OperationSpecification					OPERATION_SPEC			= new OperationSpecification(
			"comparison", Lres.get().getString("compare"),
			OperationSpecification.NUMERICAL_COMPARISON, new ThresholdComparisonExplanator());
	
	public DiskFreeSpaceWmiAlertSpecification()
	{
		super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, DEFAULT_COMPARISON, DEFAULT_THRESHOLD,
				VARIABLE, ASPECTS, OPERATION_SPEC);
	}
	
	
	@Override
	public ToolBuilder createBuilder(DataRecord alertDataRecord, @SuppressWarnings("unused") DeviceContext aDeviceContext,
			@SuppressWarnings("unused") CallerController aCallerController)
	{
		return new DiskFreeSpaceWmiAlertBuilder(alertDataRecord, VARIABLE, OPERATION_SPEC, ASPECTS, "%");
	}
	
	
	@Override
	public TableFormat createSpecificDefaultParameterTableFormat(DeviceContext aDeviceContext,
			CallerController aCallerController)
	{
		TableFormat result = super.createSpecificDefaultParameterTableFormat(aDeviceContext, aCallerController);
		// ASPECTS holds a single entry, so the aspect field is hidden instead of being offered as
		// a choice.
		result.getField("aspect").setHidden(true);
		
		try
		{
			// Each DeviceID becomes both the key and the label of a selector entry, and a repeated
			// DeviceID collapses into one entry.
			DataTable disksTable = aDeviceContext.getVariable(VARIABLE, aCallerController);
			Map<String, String> diskSelectionValues = new HashMap<String, String>();
			for (DataRecord eachDiskRecord : disksTable)
			{
				String diskName = eachDiskRecord.getString(DISK_ID_FIELD);
				diskSelectionValues.put(diskName, diskName);
			}
			result.addField(FieldFormat.create(FIELD_DISK, FieldFormat.STRING_FIELD, Lres.get().getString("wmiDiskId"))
					.setSelectionValues(diskSelectionValues));
		} catch (ContextException ex)
		{
			Logger.getLogger("ag.netmanagement").error(
					"Unable to get " + VARIABLE + " in " + aDeviceContext + " while building parameters Disk Free Space (Wmi)"
							+ " Alert", ex);
		}
		return result;
	}
}
