/*
 * Pairs a variable definition with an optional synchronization handler. setHandlerIn registers the
 * handler in a device context under the definition's name.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;

public class VariableDefinitionWithSynchronizationHandler {
  private VariableDefinition variableDefinition;
  private SynchronizationHandler synchronizationHandler;
  
  public VariableDefinitionWithSynchronizationHandler(VariableDefinition aVariableDefinition, SynchronizationHandler aSynchronizationHandler) {
    variableDefinition = aVariableDefinition;
    synchronizationHandler = aSynchronizationHandler;
  }

  public VariableDefinition getVariableDefinition() {
    return variableDefinition;
  }

  public SynchronizationHandler getSynchronizationHandler() {
    return synchronizationHandler;
  }

  public void setHandlerIn(DeviceContext deviceContext) {
    // A null handler registers nothing; when a handler is present, the variable definition must be
    // non-null, since its name is read.
    if (getSynchronizationHandler() == null) {
      return;
    }

    deviceContext.setCustomSynchronizationHandler(getVariableDefinition().getName(), getSynchronizationHandler(), true);
  }
  
  
}
