/*
 * Contract for running a GenericActionCommand on behalf of an originating Operation: canExecute
 * tests fit, execute produces the response, and cancel asks a running execution to stop.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

public interface ActionCommandExecutor
{
  public boolean canExecute(GenericActionCommand cmd);
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd);
  public void cancel();
}
