/*
 * Dispatches action commands to executors and tracks which executors are running for each
 * Operation so they can be cancelled. An executor registered directly for the operation wins;
 * otherwise a new instance of the class registered for the command's type is made. executeCommand
 * notifies ExecutorEventMulticaster listeners before and after execution. For that span it keeps
 * the executor in a per-operation set, which requestCancel removes and walks. All state is static
 * and shared client-wide.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ExecutionHelper
{
  /**
   * Command type to executor class; each lookup creates a fresh instance, so these classes need an
   * accessible no-argument constructor.
   */
  private static HashMap<String, Class<? extends ActionCommandExecutor>> EXECUTOR_CLASSES = new HashMap<String, Class<? extends ActionCommandExecutor>>();
  /**
   * At most one executor per operation, taking precedence over type-based lookup.
   */
  private static HashMap<Operation, ActionCommandExecutor> REGISTERED_EXECUTORS = new HashMap<Operation, ActionCommandExecutor>();
  /**
   * Executors currently running per operation, guarded by locking the map itself; each set is also
   * a synchronized set.
   */
  private static HashMap<Operation, Set<ActionCommandExecutor>> EXECUTORS_BY_OPERATION = new HashMap<Operation, Set<ActionCommandExecutor>>();

  public static GenericActionResponse executeCommand(Operation originator, GenericActionCommand cmd)
  {
    // Throws before any listener is notified if no executor fits.
    ActionCommandExecutor executor = getExecutor(originator, cmd);
    ExecutorEventMulticaster.commandReceived(executor, originator, cmd);
    Set<ActionCommandExecutor> execs;
    // The map lock covers only bookkeeping, not execute, so requestCancel on another thread can
    // reach the executor while it runs.
    synchronized (EXECUTORS_BY_OPERATION)
    {
      execs = EXECUTORS_BY_OPERATION.get(originator);
      if (execs == null)
      {
        execs = Collections.synchronizedSet(new HashSet<ActionCommandExecutor>());
        EXECUTORS_BY_OPERATION.put(originator, execs);
      }
      execs.add(executor);
    }
    // If execute throws, the removal below and the fulfilled event are skipped.
    GenericActionResponse resp = executor.execute(originator, cmd);
    synchronized (EXECUTORS_BY_OPERATION)
    {
      // Re-reads the set because requestCancel may have removed it meanwhile, in which case there
      // is nothing to remove.
      execs = EXECUTORS_BY_OPERATION.get(originator);
      if (execs != null)
      {
        execs.remove(executor);
      }
    }
    ExecutorEventMulticaster.commandFulfilled(executor, originator, cmd, resp);
    return resp;
  }

  /**
   * Drops the operation's set, then cancels every executor running in it.
   */
  public static void requestCancel(Operation originator)
  {
    Set<ActionCommandExecutor> executors;
    synchronized (EXECUTORS_BY_OPERATION)
    {
      executors = EXECUTORS_BY_OPERATION.remove(originator);
    }
    if (executors == null)
    {
      return;
    }
    // Iterating a synchronized set requires its lock; cancel runs outside the map lock, so a slow
    // cancel doesn't stall other operations' bookkeeping.
    synchronized (executors)
    {
      for (ActionCommandExecutor executor : executors)
      {
        if (executor != null)
        {
          executor.cancel();
        }
      }
    }
  }

  /**
   * The raw Class isn't checked here; a class not implementing ActionCommandExecutor fails later,
   * as an IllegalStateException wrapping ClassCastException. Registering a type again replaces the
   * class.
   */
  public static void registerExecutor(String operation, Class executorClass)
  {
    EXECUTOR_CLASSES.put(operation, executorClass);
  }

  public static void registerExecutor(Operation op, ActionCommandExecutor exec)
  {
    if (REGISTERED_EXECUTORS.get(op) != null)
    {
      throw new IllegalStateException("Executor for operation '" + op.getName() + "' is already registered");
    }
    REGISTERED_EXECUTORS.put(op, exec);
  }

  public static void unregisterExecutor(Operation op, ActionCommandExecutor exec)
  {
    // Removes first and compares by identity afterwards, so on a mismatch the operation is still
    // left with no executor.
    ActionCommandExecutor rexec = REGISTERED_EXECUTORS.remove(op);
    if (exec != rexec)
    {
      throw new IllegalStateException("Unregistered executor doesn't match argument");
    }
  }

  protected static ActionCommandExecutor getExecutor(Operation originator, GenericActionCommand cmd)
  {
    ActionCommandExecutor registeredExecutor = REGISTERED_EXECUTORS.get(originator);
    if (registeredExecutor != null)
    {
      return registeredExecutor;
    }
    ActionCommandExecutor executor = getExecutorByCommand(cmd);
    return executor;
  }

  protected static ActionCommandExecutor getExecutorByCommand(GenericActionCommand cmd)
  {
    ActionCommandExecutor executor = null;
    // A null command throws NullPointerException here.
    Class executorClass = EXECUTOR_CLASSES.get(cmd.getType());
    if (executorClass != null)
    {
      try
      {
        executor = (ActionCommandExecutor) executorClass.newInstance();
      }
      catch (Exception ex)
      {
        throw new IllegalStateException(ex);
      }
    }
    
    // An unknown type and an instance whose canExecute refuses both end in
    // IllegalArgumentException; e.g. a command of type "x" mapped to a class built for type "y" is
    // rejected.
    if (executor != null && executor.canExecute(cmd))
    {
      return executor;
    }
    throw new IllegalArgumentException("Unsupported action command: " + cmd.getType());
  }
}
