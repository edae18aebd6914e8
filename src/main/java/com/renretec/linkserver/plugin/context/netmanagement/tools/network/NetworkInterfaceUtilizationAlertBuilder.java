/*
 * Builds an alert for one network interface that fires when its hourly average inbound or outbound
 * octet traffic, taken as a percentage of the interface's ifSpeed, exceeds a configured threshold.
 * getType returns an anonymous AlertSpecification that supplies the default parameters, creates
 * this builder, and is supported only on devices that define the ifTable variable. The constructor
 * reads the threshold once. getVariableTriggerExpression then combines it with the inherited
 * interfaceIndex into an expression string. The trigger message uses the inherited
 * interfaceDescription.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;

import java.text.MessageFormat;

public class NetworkInterfaceUtilizationAlertBuilder extends NetworkInterfaceAlertBuilder
{
	
	private static final String INTERFACE_UTILIZATION_THRESHOLD = "ifUtilizationThreshold";
	
	public static NetworkManagementToolSpecification getType()
	{
		// The arguments follow the same superclass constructor order that
		// ServiceResponseTimeAlertSpecification fills with its named period, delay and level
		// defaults.
		return new AlertSpecification("networkInterfaceUtilization", Lres.get().getString("alertNetworkInterfaceUtilization"), 10000L, 1000L, 3)
		{
			@Override
			public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
			{
				return new NetworkInterfaceUtilizationAlertBuilder(alertDataRecord, aDeviceContext, aCallerController);
			}
			
			@Override
			public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
			{
				TableFormat tf = new TableFormat(1, 1);
				// The threshold defaults to 75, and the validator keeps it within 0 to 100, which
				// matches the percentage the trigger expression computes.
				tf.addField(FieldFormat.create(INTERFACE_UTILIZATION_THRESHOLD, FieldFormat.INTEGER_FIELD, Lres.get().getString(INTERFACE_UTILIZATION_THRESHOLD), 75).addValidator(new LimitsValidator(0, 100)));
				FieldFormat ff = FieldFormat.create("ifIndex", FieldFormat.INTEGER_FIELD, Lres.get().getString("interface"));
				// The interface choices are keyed by interface index, so the saved ifIndex value
				// refers to a row of the device's ifTable.
				ff.setSelectionValues(getInterfaceNamesByIndex(aDeviceContext, aCallerController));
				tf.addField(ff);
				
				return new DataTable(tf, true);
			}
			
			@Override
			public boolean isSupported(Context aDeviceContext, CallerController<ServerCallerData> aCallerController)
			{
				// The alert is offered only when the device defines ifTable, the same table the
				// constructor passes to the superclass.
				if (aDeviceContext.getVariableDefinition("ifTable", aCallerController) != null)
					return true;
				
				return false;
			}
		};
	}
	
	/**
	 * Holds the percentage limit from the parameters record. It is set once in the constructor and
	 * written into both comparisons of the trigger expression.
	 */
	Integer threshold;
	
	public NetworkInterfaceUtilizationAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
	{
		super(alertDataRecord, "ifTable", aDeviceContext, aCallerController);
		// The key matches the field created in getDefaultSpecificParameters, so the record must
		// carry that field.
		threshold = getParametersDataRecord(alertDataRecord).getInt(INTERFACE_UTILIZATION_THRESHOLD);
	}
	
	@Override
	public String getVariableTriggerExpression(DeviceContext aDeviceContext)
	{
		// Asks utilities:statistics for the hourly average of ifInOctets on this interface's
		// index, then takes the average field of the result.
		String itraffic = new StringBuilder().append("{utilities:statistics(\"").append(aDeviceContext.getPath()).append("\", \"").append("ifInOctets").append("\", \"").append(interfaceIndex).append("\", \"").append("hour").append(
				"\", \"false\")$").append("average").append("}").toString();
		String otraffic = new StringBuilder().append("{utilities:statistics(\"").append(aDeviceContext.getPath()).append("\", \"").append("ifOutOctets").append("\", \"").append(interfaceIndex).append("\", \"").append("hour").append(
				"\", \"false\")$").append("average").append("}").toString();
		
		// Picks ifSpeed from the ifTable row whose ifIndex equals this interface's index.
		String bandwidth = new StringBuilder().append("select({}, 'ifSpeed', 'ifIndex', ").append(interfaceIndex).append(")").toString();
		
		// Multiplying by 800 (8 bits per octet, times 100) before dividing keeps the comparison in
		// percent; for example, an average of 100 octets against a speed of 1000 bits with
		// threshold 75 gives 80 > 75, which fires.
		String in = new StringBuilder().append(itraffic).append(" * 800 / ").append(bandwidth).append(" > ").append(threshold).toString();
		String out = new StringBuilder().append(otraffic).append(" * 800 / ").append(bandwidth).append(" > ").append(threshold).toString();
		
		// Joins the two tests with OR, so saturation in either direction alone fires the alert.
		return new StringBuilder().append("(").append(in).append(") || (").append(out).append(")").toString();
	}
	
	@Override
	public String getVariableTriggerMessage(DeviceContext aDeviceContext)
	{
		// The localized pattern receives the interface description as its {0} argument.
		return MessageFormat.format(Lres.get().getString("interfaceUtilizationIsTooHigh"), interfaceDescription);
	}
	
}
