/*
 * Callback for ExecutionHelper's command lifecycle, delivered via ExecutorEventMulticaster:
 * commandReceived fires with the chosen executor before it runs, and commandFulfilled fires after
 * it returns a response.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

import java.util.EventListener;

public interface ExecutorListener extends EventListener
{
  public void commandReceived(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd);

  public void commandFulfilled(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd, GenericActionResponse resp);
}
