/*
 * Defines a tracker that records a chosen service's duration value from the device's
 * settingsStatus table. getDefaultSpecificParameters offers the enabled services of the device's
 * IpHostDeviceDriver. createBuilder reads the selected service variable and returns an
 * AbstractToolBuilder whose create method builds the tracker expression and registers the tracker
 * through TrackerManager under the caller's username. Support depends only on the driver lookup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.performance;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.trackers.TrackerSpecification;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.context.trackers.Tracker;
import com.renretec.linkserver.plugin.context.trackers.TrackerManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ServiceResponseTimeTrackerSpecification extends TrackerSpecification implements NetworkManagementToolSpecification
{
	private static final String NAME = "serviceResponseTime";
	private static final String DESCRIPTION = Lres.get().getString("trackerServiceResponseTime");
	private static final long DEFAULT_PERIOD = 300000L;
	private static final long DEFAULT_HISTORY_STORAGE_TIME = 2592000000l;
	private static final boolean DEFAULT_HIDE_IF_NO_STATUS = false;
	private String FIELD_SERVICE_VARIABLE = "service";
	
	public ServiceResponseTimeTrackerSpecification()
	{
		super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_HISTORY_STORAGE_TIME, DEFAULT_HIDE_IF_NO_STATUS);
	}
	
	@Override
	public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
	{
		// Both values are read from the saved "parameters" table. The description is looked up in
		// the choice map stored in that table's format.
		final String serviceVariable = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_SERVICE_VARIABLE);
		final String serviceDescription = (String) specificationDataRecord.getDataTable("parameters").getFormat(FIELD_SERVICE_VARIABLE).getSelectionValues().get(serviceVariable);
		
		return new AbstractToolBuilder(specificationDataRecord)
		{
			@Override
			public Context create(DeviceContext aDeviceContext, CallerController aCallerController) throws MonitoringEntityCreationError
			{
				try
				{
					// Uses the same select expression as the response-time alert but without a
					// comparison, so the tracker records the raw duration. The name and
					// description come from AbstractToolBuilder.
					Tracker tracker = new Tracker(name, description, new Expression(
							new StringBuilder().append("select({").append(aDeviceContext.getPath()).append(":").append("settingsStatus").append("}").append(", ").append("\"").append(
									"duration").append("\"").append(", ").append("\"").append("name").append("\"").append(", ").append("\"").append(serviceVariable).append("\"").append(")").toString()).toString());
					// The tracker is created on behalf of the calling user's username.
					return TrackerManager.create(aCallerController.getUsername(), tracker);
				} catch (ContextException ex)
				{
					// Wraps the ContextException into a MonitoringEntityCreationError whose
					// message names the tracker, the service and the device.
					throw new MonitoringEntityCreationError(new StringBuilder().append("Error creating tracker named ").append(name).append(" on service ").append(serviceDescription).append(" for ").append(aDeviceContext).toString(), ex);
				}
			}
		};
	}
	
	@Override
	public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
	{
		IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aDeviceContext);
		
		Map<String, String> services = new HashMap<>();
		
		for (Service eachService : driver.getServices())
		{
			// Unlike the alert specification, this also leaves out the services named snmp and
			// emailRoundtrip.
			if ((!eachService.isEnabled()) || eachService.getName().equals("snmp") || eachService.getName().equals("emailRoundtrip"))
				continue;
			String serviceName = eachService.getDescription();
			String variableName = eachService.getResultVariableName();
			if (variableName == null)
				continue;
			services.put(variableName, serviceName);
		}
		
		TableFormat tableFormat = new TableFormat(1, 1);
		tableFormat.addField(FieldFormat.create(FIELD_SERVICE_VARIABLE, 'S', Lres.get().getString("serviceName")).setSelectionValues(services));
		
		return new DataTable(tableFormat, true);
	}
	
	@Override
	public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
	{
		// Supported exactly when ServiceAccessHelpers finds an IpHostDeviceDriver, which is the
		// same rule the alert specification uses.
		IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aContext);
		if (driver != null)
			return true;
		
		return false;
	}
	
	@Override
	public String getDescription(DeviceContext aDeviceContext)
	{
		// The superclass description acts as a pattern, and the device's description is inserted
		// as its {0} argument.
		return MessageFormat.format(super.getDescription(aDeviceContext), aDeviceContext.getDescription());
	}
	
}
