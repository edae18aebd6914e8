/*
 * Defines an alert that fires when any row of a printer's cover table holds one chosen status
 * code. The anonymous specification in TYPE creates the builder, offers a one-row parameter table
 * whose status choices come from the selection values of the prtCoverStatus field in the device's
 * cover variable, and decides support from two variable definitions. The builder reads the chosen
 * code once in its constructor and splices it into two aggregate expressions: one for the trigger
 * condition and one for a message that lists the descriptions of matching covers.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.printers;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.util.HashMap;

public class PrinterCoverAlertBuilder extends VariableTriggerAlertBuilder
{
	public static final String V_COVER = "prtCoverTable";
	public static final String VF_COVER_STATUS = "status";
	
	public static final NetworkManagementToolSpecification TYPE = new AlertSpecification("printerCoverStatus", 
			Lres.get().getString("alertPrinterCoverStatus"), 10000, 1000, 3)
	{
		@Override
		public ToolBuilder createBuilder(DataRecord operation, DeviceContext context, CallerController caller)
		{
			return new PrinterCoverAlertBuilder(operation, context, V_COVER, caller);
		}
		
		@Override
		public DataTable getDefaultSpecificParameters(DeviceContext context, CallerController caller)
		{
			TableFormat tf = new TableFormat(1,1);
			FieldFormat ff = FieldFormat.create(VF_COVER_STATUS, FieldFormat.INTEGER_FIELD, 
					Lres.get().getString("triggeringCoverStatus"));
			// Choices are keyed by the device's integer status codes, so the value a user picks is
			// exactly the number isTriggeredExpression compares against.
			ff.setSelectionValues(getStatuses(context, caller));
			ff.setDefault(3);
			// The field name is the same one the constructor reads back with getInt, so renaming
			// VF_COVER_STATUS changes both sides together.
			tf.addField(ff);
			return new DataTable(tf, true);
		}
		
		// Support requires both the general printer table and the cover table this alert
		// reads.
		@Override
		public boolean isSupported(Context context, CallerController<ServerCallerData> caller)
		{
			if (context.getVariableDefinition("prtGeneralTable", caller) != null && context.getVariableDefinition(V_COVER, caller) != null)
				return true;
			return false;
		}
	};
	
	public static VariableDefinition getCoverVariableDefinition(DeviceContext context, CallerController caller)
	{
		return context.getVariableDefinition(V_COVER, caller);
	}

	/**
	 * Copies the selection values of prtCoverStatus from the cover variable's format into a new
	 * HashMap. The result is used for the parameter choices and to turn the stored code back into
	 * a name for the message.
	 */
	public static HashMap<Integer, String> getStatuses(DeviceContext context, CallerController caller)
	{
		return new HashMap<Integer, String>(getCoverVariableDefinition(context, caller).getFormat().getField("prtCoverStatus").getSelectionValues());
	}

	public static NetworkManagementToolSpecification getType()
	{
		return TYPE;
	}
	
	/**
	 * Spliced into expressions as text, so a code of 3 becomes ({prtCoverStatus} == 3).
	 */
	protected Integer			statusValue;
	/**
	 * Kept so the message can look the status name up again at the time it is built.
	 */
	protected DeviceContext		deviceContext;
	protected CallerController	callerController;
	
	public PrinterCoverAlertBuilder(DataRecord operation, DeviceContext deviceContext, String varName, CallerController caller)
	{
		super(operation, varName);
		this.deviceContext = deviceContext;
		this.callerController = caller;
		// Read once here, so every expression built later uses this value.
		statusValue = getParametersDataRecord(operation).getInt(VF_COVER_STATUS);
	}
	
	@Override
	public boolean getMessagesAreExpressions()
	{
		// The string returned by getVariableTriggerMessage is evaluated as an expression against
		// the table, not shown as literal text.
		return true;
	}
	
	@Override
	public String getVariableTriggerExpression(DeviceContext context)
	{
		// True if any cover row has the configured status
		return "aggregate({}, '{env/previous} || " + isTriggeredExpression() + "', false)";
	}
	
	@Override
	public String getVariableTriggerMessage(DeviceContext context)
	{
		// HashMap.get returns null for a code missing from the selection values, and string
		// concatenation then puts the text null into the message.
		String statusName = getStatuses(deviceContext, callerController).get(statusValue);
		// Folds the rows into a string starting from an empty one: each matching row appends its
		// prtCoverDescription, preceded by a comma and space when {env/count} is above zero, and
		// the quoted status name is appended after the fold.
		return "aggregate( {}, '" +
					"{env/previous} + (" + isTriggeredExpression() + " ? " +
						"    ({env/count} > 0 ? \", \" : \"\" ) + {prtCoverDescription} : " +
						"    \"\")" +
					"', '') + ' have status \"" + statusName + "\"'";
	}

	/**
	 * Shared by the trigger and the message so both test rows with the same comparison.
	 */
	private String isTriggeredExpression()
	{
		return "({prtCoverStatus} == " + statusValue + ")";
	}
	
}
