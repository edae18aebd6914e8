/*
 * Bridges action code that blocks and a caller that steps it one command at a time. The first
 * service() call starts a daemon worker that runs execute(); each later call hands the response to
 * the command that was last returned and then waits for the next one. On the worker side, send()
 * queues commands and, for a question, waits for the answer. The two threads share the queue,
 * current, finished and destroyed under the lock monitor and wake each other with notifyAll.
 * init() must run before service(), and redirect() runs a nested action on the calling thread,
 * with its commands sent through this action.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;

import java.util.LinkedList;
import java.util.List;

/**
 * An action written as plain code: execute() runs in a thread of its own and talks to the caller
 * through its processor, whose calls block until the caller answers. Stepping the action hands the
 * answer over and returns the next command the code sends.
 * <p>
 * A command that needs no answer (e.g. a message) does not stop the code; it is returned once the
 * code has sent the next command or has ended, in which case it is marked as the last one.
 */
public abstract class ServerAction implements Action
{
  private ActionContext actionContext;
  private ServerActionInput input;
  private ActionExecutionMode mode;
  private ServerActionCommandProcessor processor;
  
  /**
   * Set for an action run by redirect(): its commands go through the action that runs it.
   */
  private ServerAction parent;
  
  private final Object lock = new Object();
  /**
   * Commands the worker has sent but service() has not yet returned to the caller, oldest first.
   */
  private final LinkedList<PendingCommand> queue = new LinkedList<PendingCommand>();
  /**
   * The command most recently returned by service(); the next service() call delivers its answer
   * to this command.
   */
  private PendingCommand current;
  private boolean started;
  private boolean finished;
  private boolean destroyed;
  /**
   * Counts the commands that had no request id, so generated ids stay unique; a redirected action
   * sends through its parent, so the parent's counter is the one that advances.
   */
  private int requestCounter;
  private ActionResult result;
  
  /**
   * Does the work of the action.
   */
  protected abstract ActionResult execute(ServerActionInput parameters) throws ContextException;
  
  public void init(ActionContext actionContext, ServerActionInput input, ActionExecutionMode mode)
  {
    this.actionContext = actionContext;
    // A null input becomes an empty one, so send() and getParameter() always have an input to
    // search for prepared answers.
    this.input = input != null ? input : new ServerActionInput();
    this.mode = mode;
    this.processor = new ServerActionCommandProcessor(this);
  }
  
  public ActionCommand service(ActionResponse response)
  {
    synchronized (lock)
    {
      // On the first call there is no command to answer yet, so the response passed in is ignored.
      if (!started)
      {
        started = true;
        Thread worker = new Thread(new Runnable()
        {
          public void run()
          {
            runAction();
          }
        }, "Action " + getActionDefinition().getName());
        worker.setDaemon(true);
        worker.start();
      }
      else if (current != null)
      {
        // Only a command that waits gets the response; current is cleared in either case, so one
        // response is never delivered twice.
        if (current.needsAnswer)
        {
          current.answer = toGeneric(response);
          current.answered = true;
          lock.notifyAll();
        }
        current = null;
      }
      
      while (true)
      {
        if (!queue.isEmpty())
        {
          PendingCommand head = queue.getFirst();
          // A command that needs no answer is held back while it is the only one queued and the
          // worker is still running, so it can still be marked last. Example: the worker sends
          // showMessage and returns; the queue holds that one command, finished turns true, and
          // the message is returned with last set.
          if (head.needsAnswer || queue.size() > 1 || finished)
          {
            queue.removeFirst();
            if (!head.needsAnswer && finished && queue.isEmpty())
            {
              head.command.setLast(true);
            }
            current = head;
            return head.command;
          }
        }
        else if (finished || destroyed)
        {
          return null;
        }
        
        try
        {
          lock.wait();
        }
        catch (InterruptedException ex)
        {
          // Restores the interrupt flag and returns null, so an interrupted caller sees the same
          // result as an action that has ended.
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }
  }
  
  private void runAction()
  {
    try
    {
      result = execute(input);
    }
    catch (Throwable ex)
    {
      Log.CONTEXT_ACTIONS.warn("Error executing action '" + getActionDefinition().getName() + "'", ex);
      try
      {
        // The report goes through the normal queue; finished is set just afterwards, so it reaches
        // the caller as the last command.
        processor.showError(Cres.get().getString("error"), EventLevel.ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
      }
      catch (Exception ex1)
      {
        Log.CONTEXT_ACTIONS.debug("Error reporting action failure", ex1);
      }
    }
    finally
    {
      synchronized (lock)
      {
        // Runs in finally, so the step loop ends whatever execute() did; notifyAll wakes service()
        // so it returns the final command or null.
        finished = true;
        lock.notifyAll();
      }
    }
  }
  
  private static GenericActionResponse toGeneric(ActionResponse response)
  {
    if (response == null || response instanceof GenericActionResponse)
    {
      return (GenericActionResponse) response;
    }
    // Any other kind of response keeps only its request id; its parameters are not carried over.
    return new GenericActionResponse(null, false, response.getRequestId());
  }
  
  /**
   * Sends a command to the caller. An answer prepared in the action input under the request id of
   * the command is used instead of asking. Returns the answer (null when the caller gave none or the
   * action was stopped), or null at once for a command that needs no answer.
   */
  GenericActionResponse send(GenericActionCommand command, boolean needsAnswer)
  {
    // The prepared-answer lookup runs before forwarding to the parent, so a redirected action
    // answers from its own input first, and the parent then checks its own input too.
    if (needsAnswer && command.getRequestId() != null)
    {
      DataTable prepared = input.getPreparedData(command.getRequestId().toString());
      if (prepared != null)
      {
        Log.CONTEXT_ACTIONS.debug("Using prepared answer for request '" + command.getRequestId() + "'");
        return new GenericActionResponse(prepared, false, command.getRequestId());
      }
    }
    
    if (parent != null)
    {
      return parent.send(command, needsAnswer);
    }
    
    synchronized (lock)
    {
      // Ids are assigned under the lock. Example: after two commands of any type that had no id, a
      // showMessage command without an id becomes showMessage_3.
      if (command.getRequestId() == null)
      {
        requestCounter++;
        command.setRequestId(new RequestIdentifier(command.getType() + "_" + requestCounter));
      }
      
      if (actionContext != null && actionContext.getBatchContext() != null)
      {
        command.setBatchEntry(true);
      }
      
      // After destroy() nothing is queued and the sender gets null, just as for a command that
      // needs no answer.
      if (destroyed)
      {
        return null;
      }
      
      PendingCommand pending = new PendingCommand(command, needsAnswer);
      queue.add(pending);
      lock.notifyAll();
      
      if (!needsAnswer)
      {
        return null;
      }
      
      // Loops because notifyAll also wakes the thread for unrelated changes; destroy() ends the
      // wait as well, with a null answer.
      while (!pending.answered && !destroyed)
      {
        try
        {
          lock.wait();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      return pending.answer;
    }
  }
  
  public boolean isFinished()
  {
    synchronized (lock)
    {
      // Counts as finished only when the worker has ended, nothing is queued and the command last
      // returned is not still waiting for its answer.
      return destroyed || (finished && queue.isEmpty() && (current == null || !current.needsAnswer || current.answered));
    }
  }
  
  public void destroy()
  {
    synchronized (lock)
    {
      // Wakes a blocked send() and a blocked service(); the worker thread is not stopped, and
      // execute() carries on until it returns.
      destroyed = true;
      lock.notifyAll();
    }
  }
  
  /**
   * What execute() returned, once the action has ended.
   */
  public ActionResult getResult()
  {
    return result;
  }
  
  /**
   * The table prepared for the registered command with the given request id, found in the initial
   * parameters or in the answers prepared for the action; null when none was supplied.
   */
  protected DataTable getParameter(ServerActionInput parameters, String requestId)
  {
    // Falls back to the action's own input only when it is a different object, so the same input
    // is never searched twice.
    DataTable res = parameters != null ? parameters.getPreparedData(requestId) : null;
    if (res == null && input != null && input != parameters)
    {
      res = input.getPreparedData(requestId);
    }
    return res;
  }
  
  /**
   * Runs the named action of another context in place of (or as part of) this one, with the same
   * caller; its commands are sent through this action.
   */
  public ActionResult redirect(ServerContext context, String actionName, ServerActionInput parameters) throws ContextException
  {
    // The definition is looked up for this action's caller controller; when none is found, the
    // message is the conActNotAvail resource text followed by the name.
    ActionDefinition def = context.getActionDefinition(actionName, getCallerController());
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conActNotAvail") + actionName);
    }
    return redirect(context, def, parameters);
  }
  
  public ActionResult redirect(ServerContext context, ActionDefinition def, ServerActionInput parameters) throws ContextException
  {
    Action action = def.instantiate();
    if (!(action instanceof ServerAction))
    {
      throw new ContextException("Action '" + def.getName() + "' cannot be redirected to");
    }
    
    ServerAction redirected = (ServerAction) action;
    ServerActionContext redirectedContext = new ServerActionContext(def, context, getCallerController());
    redirectedContext.setBatchContext(actionContext != null ? actionContext.getBatchContext() : null);
    redirected.init(redirectedContext, parameters, mode);
    // Setting parent sends every command of the redirected action, including those of its
    // processor, through this action's queue.
    redirected.parent = this;
    
    Log.CONTEXT_ACTIONS.debug("Redirecting action '" + getActionDefinition().getName() + "' to action '" + def.getName() + "' of context '" + context.getPath() + "'");
    
    // execute() is called directly on the current thread and not through service(), so redirect
    // blocks until the nested action ends, and its exceptions reach the caller.
    ActionResult res = redirected.execute(redirected.input);
    redirected.result = res;
    return res;
  }
  
  /**
   * Runs the named action of each of the contexts that has it, one after another, as part of this
   * action and with a copy of the execution parameters as its input. A failure on one context is
   * shown to the caller under the error title and the others still run; a lost connection ends
   * the whole run.
   */
  protected void executeInteractively(String errorTitle, ServerContext invoker, List<Context> contexts, String actionName, DataTable executionParameters) throws ContextException, DisconnectionException
  {
    for (Context con : contexts)
    {
      if (!(con instanceof ServerContext))
      {
        continue;
      }
      
      ServerContext target = (ServerContext) con;
      ActionDefinition def = target.getActionDefinition(actionName, getCallerController());
      
      if (def == null)
      {
        Log.CONTEXT_ACTIONS.debug("Action '" + actionName + "' not available in context '" + target.getPath() + "', invoked from '" + (invoker != null ? invoker.getPath() : null) + "'");
        continue;
      }
      
      try
      {
        redirect(target, def, new ServerActionInput(executionParameters != null ? executionParameters.clone() : null));
      }
      catch (Exception ex)
      {
        // Walks the whole cause chain, so a disconnection wrapped in another exception still ends
        // the loop and is rethrown as itself.
        for (Throwable cause = ex; cause != null; cause = cause.getCause())
        {
          if (cause instanceof DisconnectionException)
          {
            throw (DisconnectionException) cause;
          }
        }
        getProcessor().showError(errorTitle, EventLevel.ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
      }
    }
  }
  
  public ActionContext getActionContext()
  {
    return actionContext;
  }
  
  public ActionDefinition getActionDefinition()
  {
    return actionContext.getActionDefinition();
  }
  
  public ServerContext getDefiningContext()
  {
    return (ServerContext) actionContext.getDefiningContext();
  }
  
  public CallerController getCallerController()
  {
    return actionContext.getCallerController();
  }
  
  public ServerActionCommandProcessor getProcessor()
  {
    return processor;
  }
  
  public ServerActionInput getInput()
  {
    return input;
  }
  
  public ActionExecutionMode getMode()
  {
    return mode;
  }
  
  private static class PendingCommand
  {
    private final GenericActionCommand command;
    private final boolean needsAnswer;
    private GenericActionResponse answer;
    private boolean answered;
    
    PendingCommand(GenericActionCommand command, boolean needsAnswer)
    {
      this.command = command;
      this.needsAnswer = needsAnswer;
    }
  }
}
