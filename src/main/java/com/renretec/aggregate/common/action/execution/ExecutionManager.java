/*
 * Runs server actions on a supplied executor service. Each action is first initialised, or resumed
 * from a given response, and is then stepped in a loop; every command goes to a newly created
 * command executor. The list of executor classes is shared by all actions, and the executors that
 * are busy are tracked so that stop() can shut the pool and cancel them. The optional initializer
 * wraps every execute() call with init and deinit. Errors end the action and are only logged; they
 * are never returned to the caller.
 */
package com.renretec.aggregate.common.action.execution;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Runs actions for one user session in its own threads: each action is started and stepped until
 * it ends, each command it sends being carried out by a new instance of the first registered
 * executor class that can execute it.
 */
public class ExecutionManager
{
  private final ActionDirectory actionDirectory;
  private final ExecutorService executorService;
  
  /**
   * Checked in order for every command, and guarded by its own monitor because registration can
   * run while actions use the list.
   */
  private final List<Class<? extends CommandExecutor>> executorClasses = new ArrayList<Class<? extends CommandExecutor>>();
  /**
   * Holds the executors that are inside execute() right now; insertion order is kept, so stop()
   * cancels them in the order they started.
   */
  private final Set<CommandExecutor> runningExecutors = Collections.synchronizedSet(new LinkedHashSet<CommandExecutor>());
  
  /**
   * Null means executors run without preparation or release.
   */
  private ExecutorInitializer executorInitializer;
  
  public ExecutionManager(ActionDirectory actionDirectory, ExecutorService executorService)
  {
    this.actionDirectory = actionDirectory;
    this.executorService = executorService;
  }
  
  public ActionDirectory getActionDirectory()
  {
    return actionDirectory;
  }
  
  /**
   * Executor classes are tried in the order of registration (a class registered twice counts once),
   * so a catch-all executor goes last.
   */
  public void registerExecutorClass(Class<? extends CommandExecutor> executorClass)
  {
    synchronized (executorClasses)
    {
      if (!executorClasses.contains(executorClass))
      {
        executorClasses.add(executorClass);
      }
    }
  }
  
  public void setExecutorInitializer(ExecutorInitializer executorInitializer)
  {
    this.executorInitializer = executorInitializer;
  }
  
  /**
   * Runs any task in a thread of the session.
   */
  public void execute(Runnable task)
  {
    // Once stop() has shut the service down, it may reject the task with
    // RejectedExecutionException, which is thrown to the caller here.
    executorService.execute(task);
  }
  
  /**
   * Starts the action of the context with the parameters and carries out its commands until it
   * ends.
   */
  public void executeAction(ContextManager contextManager, final Context context, final ActionDefinition actionDefinition, final CallerController caller,
      final DataTable parameters)
  {
    execute(new Runnable()
    {
      public void run()
      {
        try
        {
          // No previous response is passed, so the action starts fresh; the identifier returned is
          // then used to step it.
          ActionIdentifier actionId = ActionUtils.initAction(context, actionDefinition.getName(), new ServerActionInput(parameters), null, caller);
          runAction(context, actionId, null, caller);
        }
        catch (Exception ex)
        {
          // Any failure ends the action here, including a failed command or executor creation,
          // because the caller has already returned.
          Log.CONTEXT_ACTIONS.warn("Error executing action '" + actionDefinition.getName() + "' of context '" + context.getPath() + "'", ex);
        }
      }
    });
  }
  
  /**
   * Steps an action already started (e.g. a batch of actions started through the context) from
   * the response given, carrying out its commands until it ends.
   */
  public void executeBatchAction(final GenericActionResponse response, final ActionIdentifier actionId, final Context context, final CallerController caller,
      final ActionDefinition actionDefinition)
  {
    execute(new Runnable()
    {
      public void run()
      {
        try
        {
          // The given response answers the command the action is waiting on, so stepping resumes
          // the action rather than restarting it.
          runAction(context, actionId, response, caller);
        }
        catch (Exception ex)
        {
          // The definition is optional here; without it, the identifier names the action in the
          // log.
          Log.CONTEXT_ACTIONS.warn("Error executing batch action '" + (actionDefinition != null ? actionDefinition.getName() : actionId) + "'", ex);
        }
      }
    });
  }
  
  /**
   * Alternates stepping and executing: each step receives the answer to the previous command and
   * yields the next command. The loop ends when stepping yields null, or when a command flagged
   * last has run, whose answer is discarded. It also ends once the service is shut down, which is
   * checked before each step.
   */
  private void runAction(Context context, ActionIdentifier actionId, GenericActionResponse firstResponse, CallerController caller) throws Exception
  {
    GenericActionResponse response = firstResponse;
    
    while (!isShutdown())
    {
      GenericActionCommand command = ActionUtils.stepAction(context, actionId, response, caller);
      
      if (command == null)
      {
        return;
      }
      
      ActionResponse answer = executeCommand(command);
      
      if (command.isLast())
      {
        return;
      }
      
      // An answer of another type, or null when no executor was found, is replaced by an empty
      // response so the action still advances; e.g. an unhandled command yields new
      // GenericActionResponse(null).
      response = answer instanceof GenericActionResponse ? (GenericActionResponse) answer : new GenericActionResponse(null);
      // Ties the answer to the command it replies to.
      response.setRequestId(command.getRequestId());
    }
  }
  
  /**
   * Returns null when no registered class accepts the command, and runAction turns that into an
   * empty response.
   */
  private ActionResponse executeCommand(ActionCommand command) throws Exception
  {
    CommandExecutor executor = createExecutor(command);
    
    if (executor == null)
    {
      Log.CONTEXT_ACTIONS.warn("No executor for command: " + command);
      return null;
    }
    
    if (executorInitializer != null)
    {
      executorInitializer.init(executor);
    }
    
    // Added before execute() so that a stop() arriving mid-command can cancel it; the finally
    // block removes and deinitialises it even if execute() throws.
    runningExecutors.add(executor);
    try
    {
      return executor.execute(command);
    }
    finally
    {
      runningExecutors.remove(executor);
      if (executorInitializer != null)
      {
        executorInitializer.deinit(executor);
      }
    }
  }
  
  /**
   * Searches a copy of the class list, so registrations made during the search do not disturb
   * iteration. Each class is instantiated through its no-argument constructor until one instance
   * accepts the command, and rejected instances are dropped. A class without such a constructor
   * throws, which makes the whole action fail.
   */
  private CommandExecutor createExecutor(ActionCommand command) throws Exception
  {
    List<Class<? extends CommandExecutor>> classes;
    synchronized (executorClasses)
    {
      classes = new ArrayList<Class<? extends CommandExecutor>>(executorClasses);
    }
    
    for (Class<? extends CommandExecutor> executorClass : classes)
    {
      CommandExecutor executor = executorClass.getDeclaredConstructor().newInstance();
      if (executor.canExecute(command))
      {
        return executor;
      }
    }
    return null;
  }
  
  /**
   * Stops the threads of the session; commands being carried out are cancelled.
   */
  public void stop()
  {
    // Shutting down first makes isShutdown() true, so action loops stop before their next step;
    // shutdownNow() also interrupts the pool's threads.
    executorService.shutdownNow();
    
    List<CommandExecutor> running;
    // Iterating a synchronized set needs its lock. The copy lets cancel() run outside the lock
    // while finishing executors remove themselves.
    synchronized (runningExecutors)
    {
      running = new ArrayList<CommandExecutor>(runningExecutors);
    }
    for (CommandExecutor executor : running)
    {
      executor.cancel();
    }
  }
  
  public boolean isShutdown()
  {
    return executorService.isShutdown();
  }
}
