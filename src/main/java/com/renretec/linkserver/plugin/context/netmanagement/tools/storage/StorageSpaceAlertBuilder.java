/*
 * Builds an alert that fires when the used share of one volume in the device's hrStorageTable
 * exceeds a percentage threshold. getType returns the specification, which requires the device to
 * define hrStorageTable. Its parameter table holds a threshold limited to 0..100 and a volume
 * selector keyed by hrStorageIndex. The builder reads the index and threshold from the saved
 * record and looks up the volume's description for the message. It then composes the trigger and
 * the message as expression strings to be evaluated against the table.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StorageSpaceAlertBuilder extends VariableTriggerAlertBuilder
{
	public static final String	THRESHOLD_FIELD	= "threshold";
	
	Integer						storageIndex;
	String						storageDescription;
	Integer						threshold;
	
	
	/**
	 * Maps hrStorageIndex to hrStorageDescr, skipping rows whose description is null or empty, and
	 * keeps the table's order through LinkedHashMap. On ContextException the error is logged and
	 * the map is returned as built so far, which is empty if the table could not be read.
	 */
	public static Map<Integer, String> getStorageNamesByIndex(DeviceContext aDeviceContext,
			CallerController aCallerController)
	{
		final Map<Integer, String> result = new LinkedHashMap<Integer, String>();
		try
		{
			DataTable hrStorageTable = aDeviceContext.getVariable("hrStorageTable", aCallerController);
			for (DataRecord src : hrStorageTable)
			{
				if (src.getString("hrStorageDescr") != null
						&& src.getString("hrStorageDescr").length() > 0)
				{
					// A repeated index keeps the description of its last row.
					result.put(src.getInt("hrStorageIndex"),
							src.getString("hrStorageDescr"));
				}
			}
		} catch (ContextException ex)
		{
			Logger.getLogger("ag.netmanagement")
					.error("Unable to get ifTable in " + aDeviceContext + " while building NetworkInterfaceUtilizatoinAlert parameters table format", ex);
		}
		return result;
	}
	
	
	public static NetworkManagementToolSpecification getType()
	{
		return new AlertSpecification("storageSpace", Lres.get().getString("alertStorageSpace"), 10000, 1000,
				3)
		{
			
			@Override
			public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
					CallerController aCallerController)
			{
				return new StorageSpaceAlertBuilder(alertDataRecord, "hrStorageTable",
						aDeviceContext, aCallerController);
			}
			
			
			@Override
			public boolean isSupported(Context aContext, CallerController aCallerController)
			{
				// Offers the alert only on devices that define hrStorageTable.
				if (aContext.getVariableDefinition("hrStorageTable", aCallerController) != null)
					return true;
				else
					return false;
			}
			
			
			@Override
			public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext,
					CallerController aCallerController)
			{
				TableFormat tf = new TableFormat(1, 1);
				// Passes 75 as the field's initial value and limits it with LimitsValidator(0,
				// 100).
				tf.addField(FieldFormat.create(THRESHOLD_FIELD, FieldFormat.INTEGER_FIELD,
						Lres.get().getString("threshold") + ", %", 75).addValidator(new LimitsValidator(0,100)));
				FieldFormat ff = FieldFormat.create("hrStorageIndex",
						FieldFormat.INTEGER_FIELD, Lres.get().getString("storageVolumes"));
				// The stored value is the index, while the user sees the description.
				ff.setSelectionValues(getStorageNamesByIndex(aDeviceContext, aCallerController));
				tf.addField(ff);
				return new DataTable(tf, true);
			}
		};		
	}
	
	
	public StorageSpaceAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString,
			DeviceContext aDeviceContext, CallerController aCallerController)
	{
		super(alertDataRecord, variableTriggerVariableString);
		// The index picks the row in both select() calls, while the description is needed only for
		// the message text.
		this.storageIndex = getParametersDataRecord(alertDataRecord).getInt("hrStorageIndex");
		// The description is looked up again in the live table, so this is null when that index is
		// no longer listed or the table cannot be read.
		this.storageDescription = getStorageNamesByIndex(aDeviceContext, aCallerController).get(this.storageIndex);
		this.threshold = getParametersDataRecord(alertDataRecord).getInt(THRESHOLD_FIELD);
	}
	
	
	@Override
	public boolean getMessagesAreExpressions()
	{
		// Declares the message to be an expression, which is why getVariableTriggerMessage escapes
		// the description as a string literal.
		return true;
	}
	
	
	private String getPercentsExpression()
	{
		// Guards against a zero size. With size 200 and used 150 it gives 150 * 100 / 200 = 75. A
		// size of 0 gives 0, which never exceeds a threshold held within 0..100.
		return getTotalExpression() + " > 0 ? " + getUsedExpression() + " * 100 / " + getTotalExpression() + " : 0";
	}
	
	
	private String getTotalExpression()
	{
		return "select({}, 'hrStorageSize', 'hrStorageIndex', " + storageIndex + ")";
	}
	
	
	private String getUsedExpression()
	{
		return "select({}, 'hrStorageUsed', 'hrStorageIndex', " + storageIndex + ")";
	}
	
	
	@Override
	public String getVariableTriggerExpression(@SuppressWarnings("unused") DeviceContext aDeviceContext)
	{
		// The comparison is strict, so with threshold 75 a volume at exactly 75 does not fire.
		return "(" + getPercentsExpression() + ") " + " > " + threshold;
	}
	
	
	@Override
	public String getVariableTriggerMessage(@SuppressWarnings("unused") DeviceContext aDeviceContext)
	{
		// round() is applied only to the shown value, while the trigger compares the unrounded
		// percentage.
		String percents = "round(" + getPercentsExpression() + ")";
		
		return MessageFormat.format(Lres.get().getString("percentsUsageOf"), percents,
				ExpressionUtils.escapeStringLiteral(storageDescription));
	}
	
}
