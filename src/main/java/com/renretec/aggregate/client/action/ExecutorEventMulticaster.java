/*
 * Keeps a global ExecutorListener list and forwards the two events ExecutionHelper raises around
 * each command: received before execution, and fulfilled with the response after.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

import javax.swing.event.EventListenerList;

public abstract class ExecutorEventMulticaster
{
  private static EventListenerList LISTENERS = new EventListenerList();

  public static void addListener(ExecutorListener l)
  {
    LISTENERS.add(ExecutorListener.class, l);
  }

  public static void removeListener(ExecutorListener l)
  {
    LISTENERS.remove(ExecutorListener.class, l);
  }

  static void commandReceived(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd)
  {
    // getListeners returns a snapshot array, so changes during dispatch don't affect this round; a
    // listener that throws stops delivery to the rest and propagates into executeCommand.
    ExecutorListener[] lst = LISTENERS.getListeners(ExecutorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].commandReceived(source, initiator, cmd);
    }
  }

  static void commandFulfilled(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd, GenericActionResponse resp)
  {
    ExecutorListener[] lst = LISTENERS.getListeners(ExecutorListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].commandFulfilled(source, initiator, cmd, resp);
    }
  }
}
