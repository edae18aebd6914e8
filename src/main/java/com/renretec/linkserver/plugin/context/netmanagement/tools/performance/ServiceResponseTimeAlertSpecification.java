/*
 * Defines an alert on a service's measured duration, which is read from the device's
 * settingsStatus table by service variable name and compared against a configured threshold. The
 * alert is supported wherever ServiceAccessHelpers finds an IpHostDeviceDriver.
 * getDefaultSpecificParameters offers that driver's enabled services and adds comparison and
 * threshold fields. createBuilder reads the saved parameters and returns a
 * VariableTriggerAlertBuilder whose expression and message close over them.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.performance;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ServiceResponseTimeAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
	private static final String NAME = "serviceResponseTime";
	private static final String DESCRIPTION = Lres.get().getString("alertServiceResponseTime");
	private static final long DEFAULT_PERIOD = 300000L;
	private static final long DEFAULT_DELAY = 1;
	private static final int DEFAULT_LEVEL = 3;
	private String FIELD_SERVICE_VARIABLE = "service";
	private static final String FIELD_THRESHOLD = "threshold";
	private static final long DEFAULT_THRESHOLD = 500;
	/**
	 * The threshold is a Long with a default of 500, edited with the "period" editor. The message
	 * renders it through a TimeUnitsManager that spans milliseconds to years.
	 */
	private static final FieldFormat<Long> FF_THRESHOLD = FieldFormat.create(FIELD_THRESHOLD, 'L', Lres.get().getString("responseTimeThreshold"), DEFAULT_THRESHOLD).setEditor("period");
	/**
	 * Shared by every instance. It adds the comparison field to the parameter format and later
	 * reads the chosen Operation back from the record.
	 */
	static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison", Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON);
	
	public ServiceResponseTimeAlertSpecification()
	{
		super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
	}
	
	@Override
	public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
	{
		IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aContext);
		if (driver != null)
			return true;
		
		return false;
	}
	
	@Override
	public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
	{
		TableFormat tableFormat = new TableFormat(1, 1);
		// Uses the same lookup as isSupported, so this relies on being called only for contexts
		// where a driver exists.
		IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aDeviceContext);
		
		Map<String, String> services = new HashMap<>();
		
		// Maps result variable names to service descriptions. Disabled services and services
		// without a result variable are skipped, and a repeated variable name keeps the
		// description of the last service seen.
		for (Service eachService : driver.getServices())
		{
			if (!eachService.isEnabled())
				continue;
			String serviceName = eachService.getDescription();
			String variableName = eachService.getResultVariableName();
			if (variableName == null)
				continue;
			services.put(variableName, serviceName);
		}
		
		// The choices stay on the field format, which lets createBuilder recover the service
		// description from the saved table.
		tableFormat.addField(FieldFormat.create(FIELD_SERVICE_VARIABLE, FieldFormat.STRING_FIELD, Lres.get().getString("serviceName")).setSelectionValues(services));
		// Adds the comparison field, with ">" as its default, and the threshold field.
		OPERATION_SPEC.addFields(tableFormat, ">", FF_THRESHOLD);
		return new DataTable(tableFormat, true);
	}
	
	@Override
	public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
	{
		final String serviceVariable = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_SERVICE_VARIABLE);
		// The description comes from the choice map stored with the parameters, not from the
		// driver at build time.
		final String serviceDescription = (String) specificationDataRecord.getDataTable("parameters").getFormat(FIELD_SERVICE_VARIABLE).getSelectionValues().get(serviceVariable);
		final Long threshold = (Long) specificationDataRecord.getDataTable("parameters").rec().getValue(FIELD_THRESHOLD);
		final Operation comparison = OPERATION_SPEC.readValue(specificationDataRecord.getDataTable("parameters").rec());
		
		return new VariableTriggerAlertBuilder(specificationDataRecord, serviceVariable)
		{
			@Override
			public String getVariableTriggerExpression(DeviceContext aDeviceContext)
			{
				// For example, with path dev1, service variable svc, a comparison value of > and
				// threshold 500, this yields select({dev1:settingsStatus}, "duration", "name",
				// "svc")>500.
				String variable = new StringBuilder().append("select({").append(aDeviceContext.getPath()).append(":").append("settingsStatus").append("}").append(", ").append("\"").append(
						"duration").append("\"").append(", ").append("\"").append("name").append("\"").append(", ").append("\"").append(serviceVariable).append(
						"\"").append(")").append(comparison.getValue()).append(threshold).toString();
				
				return variable;
			}
			
			@Override
			public String getVariableTriggerMessage(DeviceContext aDeviceContext)
			{
				String trigger = "";
				
				TimeUnitsManager tum = new TimeUnitsManager(TimeHelper.MILLISECOND, TimeHelper.YEAR);
				String thresholdString = tum.createTimeString(threshold);
				// Builds the message from the localized subject naming the service, the threshold
				// time string and an empty third argument.
				trigger = comparison.getMeaning(MessageFormat.format(Lres.get().getString("alertServiceResponseTimeMessage"), serviceDescription), thresholdString, "");
				
				return trigger;
			}
		};
	}
	
}
