/*
 * Base for services that report a result table into a device variable and can open their own
 * connection. Whether the service is "alone" is fixed at construction rather than read from the
 * service variable, and an alone service always counts as enabled. updateStatus pushes
 * getResultDataTable into the result variable only when the device context defines that variable.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

public abstract class ServiceWithStatus extends SimpleService {

  protected final boolean isAlone;
  
  public ServiceWithStatus(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAloneBoolean) {
    super(aDeviceContext, aServiceDefinition);
    
    isAlone = isAloneBoolean;
  }
 
  @Override
  protected boolean isAlone() {
    return isAlone;
  }
  
  protected void ensureConnection() throws DisconnectionException {
    if (hasConnection()) {
      return;
    }
    // Any DeviceException from connect is rethrown as a DisconnectionException with the localized
    // "disconnected" text prefixed to its message.
    try {
      connect();
    } catch (DeviceException ex) {
      throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
    }
    // Checks again because connect can return without an exception and still leave no connection.
    if (!hasConnection()) {
      throw new DisconnectionException(Cres.get().getString("disconnected"));
    }
  }

  public abstract boolean hasConnection();

  public boolean isConnected() {
    return hasConnection();
  }

  @Override
  public boolean isEnabled() {
    // Returns before super.isEnabled, so an alone service never reads the enabled field from the
    // service variable.
    if(isAlone())
      return true;
    
    return super.isEnabled();
  }
  
  protected abstract DataTable getResultDataTable() throws ContextException, DeviceException;
  
  @Override
  public void updateStatus() throws DisconnectionException, ContextException, DeviceException {
    String name = getResultVariableName();
    VariableDefinition vd = getDeviceContext().getVariableDefinition(name);
    
    // Without a definition for the result variable there is nothing to update, and
    // getResultDataTable is never called.
    if (vd == null) {
      return;
    }

    getDeviceContext().asyncVariableUpdate(name, getResultDataTable());
  }
  
}
