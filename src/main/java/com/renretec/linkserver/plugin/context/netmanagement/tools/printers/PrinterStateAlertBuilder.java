/*
 * Defines an alert that compares a printer's current state, produced by a server script, with a
 * chosen state using equal or not equal. OPERATION_SPEC holds the two operators with their labels
 * and message texts and is used both to build the comparison parameter field and to read it back.
 * getType builds a new anonymous specification on each call; its parameters offer the comparison,
 * defaulting to !=, and a state picked from PrinterMonitoring.getStates. The constructor reads
 * state and comparison, the trigger splices them into an expression, and the message is the
 * comparison's meaning text for that state.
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
import com.renretec.linkserver.plugin.context.netmanagement.printers.PrinterMonitoring;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.StupidExplanator;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PrinterStateAlertBuilder extends VariableTriggerAlertBuilder
{
	public static final String FIELD_PRINTER_STATE = "state";
	protected static final String FIELD_COMPARISON = "comparison";
	
	/**
	 * Map keys are the operator text later spliced into the trigger; the first map gives choice
	 * labels and the second gives message texts handed to StupidExplanator.
	 */
	private static final OperationSpecification OPERATION_SPEC = new OperationSpecification(
			FIELD_COMPARISON, 
			Lres.get().getString("compare"),
			new HashMap<String, String>()
			{
				{
					put("==", Lres.get().getString("equal"));
					put("!=", Lres.get().getString("notEqual"));
				}
			}, 
			new StupidExplanator(
					new HashMap<String, String>()
					{
						{
							put("==", Lres.get().getString("printerAlertMessageStateIs"));
							put("!=", Lres.get().getString("printerAlertMessageStateIsNot"));
						}
					}
					)
			);
	
	/**
	 * Unlike the cover and marker alerts, this returns a fresh specification on every call rather
	 * than a shared constant.
	 */
	public static NetworkManagementToolSpecification getType()
	{
		return new AlertSpecification("printerState", Lres.get().getString("alertPrinterState"),
				10000, 1000, 3)
		{
			@Override
			public ToolBuilder createBuilder(DataRecord operation, DeviceContext context, CallerController caller)
			{
				// The trigger runs a script against the whole context rather than reading one table;
				// it watches printerStates, which that script reads, so it runs on printer devices.
				return new PrinterStateAlertBuilder(operation, PrinterMonitoring.V_PRINTER_STATES);
			}
			
			@Override
			public DataTable getDefaultSpecificParameters(DeviceContext context, CallerController caller)
			{
				TableFormat tf = new TableFormat(1, 1);
				// With != as the default, a new alert's trigger holds while the state differs from
				// the chosen one.
				tf.addField(OPERATION_SPEC.createFieldFormat("!="));
				tf.addField(getPrinterStateFieldFormat(context, caller));
				return new DataTable(tf, true);
			}

			private FieldFormat getPrinterStateFieldFormat(DeviceContext context,
					CallerController caller)
			{
				FieldFormat ff = FieldFormat.create(FIELD_PRINTER_STATE, 
						FieldFormat.STRING_FIELD, 
						Lres.get().getString("triggeringPrinterState"));
				ff.setSelectionValues(getStates(context, caller));
				return ff;
			}

			// State names serve as both key and label. getStates is called before anything is put,
			// so if it throws ContextException the error is logged and the empty map is returned,
			// leaving the field with no choices.
			private HashMap<String, String> getStates(DeviceContext context,
					CallerController caller)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				
				try
				{
					for (String each : PrinterMonitoring.getStates(context, caller)){
						
						map.put(each,each);
					}
						
					return map;
					
				}
				catch (ContextException e)
				{
					Logger.getLogger("ag.netmanagement").error(
							"Unable to get printer states in " + context +
							" while building alert parameters table format", e);
					
				}
				
				return map;
			}
			
			@Override
			public boolean isSupported(Context context, CallerController<ServerCallerData> caller)
			{
				if (context.getVariableDefinition("prtGeneralTable", caller) != null)
					return true;
				return false;
			}
		};
	}

	/**
	 * Package-private fields set once in the constructor from the parameter record.
	 */
	String state;
	Operation comparison;
	
	public PrinterStateAlertBuilder(DataRecord operation, String variableName)
	{
		super(operation, variableName);
		state = getParametersDataRecord(operation).getString(FIELD_PRINTER_STATE);
		// readValue recovers the chosen comparison, whose getValue supplies the operator text used
		// in the trigger.
		comparison = OPERATION_SPEC.readValue(getParametersDataRecord(operation));
	}

	@Override
	public String getVariableTriggerExpression(DeviceContext context)
	{
		// cell(..., 0) takes the first cell of the table returned by running the printerState
		// script with {.:} as argument, then compares it with the state as a quoted string; state
		// Idle with != gives ... != 'Idle'.
		return "cell({users.admin.scripts.printerState:execute({.:})}, 0) " + comparison.getValue() + " '" + state
				+ "'";
	}

	@Override
	public String getVariableTriggerMessage(DeviceContext context)
	{
		// getMessagesAreExpressions is not overridden here, unlike the cover and marker builders,
		// so this text goes through the inherited handling.
		return comparison.getMeaning(state);
	}

}
