package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;

/**
 * This class suggests one very common pattern of mapping services to devices.
 * It expects that service will have a record variable reflecting its settings.
 */
public abstract class SimpleService extends AbstractService {
	
	public SimpleService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
		super(aDeviceContext, aServiceDefinition);
	}
	
	/**
	 * @return Name of the field that denotes if this service is enabled
	 */
	public abstract String getEnabledFieldName();

	/**
	 * @return Name of the variable that contains service configuration record
	 */
	public abstract String getServiceVariableName();
	
	/**
	 * True when the service settings record has no enabled field.
	 */
	protected boolean isAlone() throws ContextException {
		boolean isAlone = !getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec().hasField(getEnabledFieldName());
		
		return isAlone;
	}

	@Override
	public boolean isEnabled() {
		try {
			return getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec().getBoolean(getEnabledFieldName());
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	@Override
	public void setupSynchronizationHandlers() {
		// Disabled services get no custom handler for their result variable.
		if (!isEnabled()) {
			return;
		}
		
		getDeviceContext().setCustomSynchronizationHandler(getResultVariableName(), createSynchronizationHandler(), true);
	}

}
