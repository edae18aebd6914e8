/*
 * Service whose enabled state lives in a boolean field of a device variable named by the subclass.
 * isEnabled reads that field, and setupSynchronizationHandlers registers a custom handler for the
 * result variable only when the field is true. The synchronization hooks and updateStatus do
 * nothing here.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

public abstract class SimpleService extends AbstractService {

  public SimpleService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
    super(aDeviceContext, aServiceDefinition);
  }

  protected abstract String getEnabledFieldName();
  public abstract String getServiceVariableName();
  
  protected boolean isAlone() throws ContextException {
    // Counts as alone when the service variable's record has no enabled field at all.
    return !getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec().hasField(getEnabledFieldName());
  }
  
  @Override
  public boolean isEnabled() {
    try {
      return getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec().getBoolean(getEnabledFieldName());
    } catch (Exception ex) {
      // Any failure reading the variable or field becomes an unchecked IllegalStateException, so
      // callers such as setupSynchronizationHandlers need not handle checked exceptions.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
   @Override
  public void setupSynchronizationHandlers() {
    if (!isEnabled()) {
      return;
    }

    getDeviceContext().setCustomSynchronizationHandler(getResultVariableName(), createSynchronizationHandler(), true);
  }

  @Override
  protected void innerStartSynchronization() {
  }

  @Override
  protected void innerFinishSynchronization() {
  }

  @Override
  public void updateStatus() throws DisconnectionException, ContextException, DeviceException {
  }
 
}
