/*
 * Tracks whether a service is online as a three-state flag, where null means not yet known, and
 * the first isOnline call settles it through initialize. initialize reads the boolean "successful"
 * field of the service's result variable on its device context. A read failure is logged and
 * counts as offline. Whenever the result is offline, initialize starts an outage on the service.
 * beOnline and beOffline set the flag directly without touching outages.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

import org.apache.log4j.Logger;

public class ServiceStatus {

	private Boolean isOnline = null;
	private final Service service;

	public ServiceStatus(Service aService) {
		service = aService;
	}

	public void beOnline() {
		isOnline = true;
	}

	public boolean isUnknown() {
		if (isOnline == null) {
			return true;
		}

		return false;
	}

	public boolean isOnline() {
		if (isUnknown()) {
			initialize();
		}

		return isOnline;
	}

	public void initialize() {
		VariableDefinition resultVariableDefinition = getDeviceContext().getVariableDefinition(getResultVariableName(), getDeviceContext().getContextManager().getCallerController());
		if (resultVariableDefinition == null) {
			isOnline = false;
		}

		try {
			DataRecord serviceResult = getDeviceContext().getVariable(getResultVariableName(), getDeviceContext().getContextManager().getCallerController()).rec();
			isOnline = serviceResult.getBoolean("successful");
		} catch (ContextException ex) {
			Logger.getLogger("ag.device").warn("Unable to get SUCCESSFUL flag in '" + getDeviceContext().getPath() + "'", ex);
			isOnline = false;
		}

		if (!isOnline) {
			service.startOutage("Outage continued after restart");
		}
	}

	public String getResultVariableName() {
		return service.getResultVariableName();
	}

	public DeviceContext getDeviceContext() {
		return service.getDeviceContext();
	}

	public void beOffline() {
		isOnline = false;
	}
}
