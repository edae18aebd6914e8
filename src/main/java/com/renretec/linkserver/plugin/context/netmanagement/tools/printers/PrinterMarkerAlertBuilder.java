/*
 * Defines an alert on a printer's marker supplies table that fires when the level of one chosen
 * supply type drops below a threshold. The anonymous specification in TYPE creates the builder
 * over prtMarkerSuppliesTable, offers a threshold defaulting to 0.05 and a supply type whose
 * choices are read from the device's current table rows, and reports support when prtGeneralTable
 * is defined. The builder reads type and threshold once in its constructor and splices both into
 * select expressions for the trigger and the message.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.printers;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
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

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PrinterMarkerAlertBuilder extends VariableTriggerAlertBuilder
{
	/**
	 * The two FIELD_ constants name columns of the supplies table; THRESHOLD and
	 * MARKER_SUPPLIES_TYPE name fields of the alert's own parameter record.
	 */
	private static final String FIELD_MARKER_SUPPLIES_TYPE = "prtMarkerSuppliesType";
	private static final String FIELD_MARKER_SUPPLIES_DESCRIPTION = "prtMarkerSuppliesDescription";
	private static final String THRESHOLD = "threshold";
	private static final String MARKER_SUPPLIES_TYPE = "markerSuppliesType";
	
	public static final NetworkManagementToolSpecification TYPE = new AlertSpecification("printerMarker", Lres.get().getString("alertPrinterMarker"),
			10000, 1000, 3)
	{
		@Override
		public ToolBuilder createBuilder(DataRecord operation, DeviceContext context, CallerController caller)
		{
			// Device and caller are not passed on; the builder needs only the parameter record and
			// the table name.
			return new PrinterMarkerAlertBuilder(operation, "prtMarkerSuppliesTable");
		}
		
		@Override
		public DataTable getDefaultSpecificParameters(DeviceContext context, CallerController caller)
		{
			TableFormat tf = new TableFormat(1, 1);
			// The threshold is compared directly with prtMarkerSuppliesLevel, so it is in that
			// column's units.
			tf.addField(FieldFormat.create(THRESHOLD, FieldFormat.FLOAT_FIELD, Lres.get().getString("threshold"), Float.valueOf(0.05f)));
			Map<Integer, String> selectionValues = new HashMap<Integer, String>();
			try
			{
				// Maps each row's supply type code to its description; if two rows share a type,
				// put keeps the description of the later row.
				for (DataRecord each : context.getVariable("prtMarkerSuppliesTable", caller).getRecords())
				{
					selectionValues.put(each.getInt(FIELD_MARKER_SUPPLIES_TYPE), each.getString(FIELD_MARKER_SUPPLIES_DESCRIPTION));
				}
			}
			catch (ContextException e)
			{
				Logger.getLogger("ag.netmanagement").error("Unable to get prtMarkerSuppliesTable variable in " + context +
						" while building alert parameters table format", e);
			}
			FieldFormat ff = FieldFormat.create(MARKER_SUPPLIES_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("markerSuppliesType"));
			ff.setSelectionValues(selectionValues);
			tf.addField(ff);
			return new DataTable(tf, true);
		}
		
		@Override
		public boolean isSupported(Context context, CallerController<ServerCallerData> caller)
		{
			if (context.getVariableDefinition("prtGeneralTable", caller) != null)
				return true;
			return false;
		}
	};
	
	public static NetworkManagementToolSpecification getType()
	{
		return TYPE;
	}

	/**
	 * Both are spliced into expressions as their string forms.
	 */
	protected Integer	type;
	protected Float		threshold;

	public PrinterMarkerAlertBuilder(DataRecord alert, String variableName)
	{
		super(alert, variableName);
		type = getParametersDataRecord(alert).getInt(MARKER_SUPPLIES_TYPE);
		threshold = getParametersDataRecord(alert).getFloat(THRESHOLD);
	}
	
	@Override
	public boolean getMessagesAreExpressions()
	{
		return true;
	}
	
	@Override
	public String getVariableTriggerExpression(DeviceContext context)
	{
		// select takes prtMarkerSuppliesLevel from the row whose type matches the code; with type
		// 3 and threshold 0.05 this yields select({}, 'prtMarkerSuppliesLevel',
		// 'prtMarkerSuppliesType', '3') < 0.05.
		return "select({}, 'prtMarkerSuppliesLevel', '" + FIELD_MARKER_SUPPLIES_TYPE + "', '" + type + "') < " + threshold;
	}
	
	@Override
	public String getVariableTriggerMessage(DeviceContext context)
	{
		String markerDescription = "select({}, '" + FIELD_MARKER_SUPPLIES_DESCRIPTION + "', '" + FIELD_MARKER_SUPPLIES_TYPE + "', '" + type + "')";
		// addColumns adds a unitName column filled from {prtMarkerSuppliesSupplyUnit#svdesc}, and
		// select then reads it from the row of the chosen type.
		String unitsName = "select(addColumns({}, '<unitName><S>', '{prtMarkerSuppliesSupplyUnit#svdesc}'), 'unitName'"
				+ ", '" + FIELD_MARKER_SUPPLIES_TYPE + "', '" + type + "')";

		// The localized pattern gets the description expression, the threshold and the unit
		// expression as arguments 0, 1 and 2; MessageFormat formats the Float by locale, and the
		// two select strings are evaluated later because messages are expressions.
		return MessageFormat.format(Lres.get().getString("levelIsLowerThen"), markerDescription, threshold, unitsName);
	}

}
