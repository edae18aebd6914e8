/*
 * Runs a named server action on a context in a background thread and drives its request and
 * response exchange. execute starts an ActionWorker, which initializes the action through
 * ActionUtils. The worker then loops: it steps the action with the previous response, runs the
 * returned command locally through ExecutionHelper, and feeds that response into the next step.
 * The loop ends when a command is marked last or no command comes back. The static invoke helpers
 * build a one-off instance, attach a device controller or executor, and execute it at once. An
 * attached executor's interruption listener calls interrupt, which reaches the current worker.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.client.action.ActionExecutor;
import com.renretec.aggregate.client.action.ExecutionHelper;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.awt.HeadlessException;

import org.apache.log4j.Level;

public class InvokeActionOperation extends AbstractOperation
{
  /**
   * Always equal to the operation name passed to the constructor.
   */
  private final String actionName;
  private final UserSettings userSettings;
  private AggreGateDeviceController deviceController;
  private ActionWorker actionWorker;
  private boolean enabled = true;
  /**
   * Stays 0 until setExecutionGroup is called.
   */
  private int executionGroup;
  private ActionExecutor executor;
  /**
   * Used whenever execute is called without parameters or with null.
   */
  private DataTable defaultParameters;
  
  public InvokeActionOperation(String name, String description, String iconId, String group, Context context, UserSettings userSettings)
  {
    // The invoker context is the same object as the target context.
    this(name, description, iconId, group, context, context, userSettings);
  }
  
  public InvokeActionOperation(String name, String description, String iconId, String group, Context context, Context invokerContext, UserSettings userSettings)
  {
    super(name, description, iconId, group, context, invokerContext);
    
    this.actionName = name;
    this.userSettings = userSettings;
  }
  
  public static void invoke(String name, Context context, UserSettings userSettings, DataTable parameters)
  {
    InvokeActionOperation op = new InvokeActionOperation(name, null, null, null, context, userSettings);
    op.execute(parameters);
  }
  
  public static void invoke(String name, Context context, AggreGateDeviceController controller, DataTable parameters)
  {
    // A null controller gives null user settings and no device controller.
    InvokeActionOperation op = new InvokeActionOperation(name, null, null, null, context, controller != null ? controller.getSettings() : null);
    op.setDeviceController(controller);
    op.execute(parameters);
  }
  
  /**
   * A connector that is a device controller runs the action through it; any other one only lends
   * its user settings.
   */
  public static void invoke(String name, Context context, RemoteConnector connector, DataTable parameters)
  {
    if (connector instanceof AggreGateDeviceController)
    {
      invoke(name, context, (AggreGateDeviceController) connector, parameters);
    }
    else
    {
      invoke(name, context, connector != null ? connector.getSettings() : null, parameters);
    }
  }
  
  public static void invoke(ActionExecutor executor, String name, Context context, AggreGateDeviceController controller, DataTable parameters)
  {
    // The executor is set after the controller; setting it registers an interruption listener, so
    // the executor can stop this run.
    InvokeActionOperation op = new InvokeActionOperation(name, null, null, null, context, controller != null ? controller.getSettings() : null);
    op.setDeviceController(controller);
    op.setExecutor(executor);
    op.execute(parameters);
  }
  
  @Override
  public synchronized void interrupt()
  {
    if (actionWorker != null)
    {
      actionWorker.interrupt();
    }
  }
  
  @Override
  public void execute()
  {
    execute(defaultParameters);
  }
  
  @Override
  public void execute(DataTable parameters)
  {
    // For a context at path "a.b" and action "c" the thread is named "Action: a.b:c"; null
    // parameters fall back to defaultParameters.
    actionWorker = new ActionWorker("Action: " + getContext().getPath() + ":" + actionName, parameters != null ? parameters : defaultParameters);
    // execute returns at once; the action runs on the new thread.
    actionWorker.start();
  }
  
  public void addInterruptionListener(Runnable listener)
  {
    // Without an executor the listener is dropped without notice.
    if (executor != null)
    {
      executor.addInterruptionListener(listener);
    }
  }
  
  public void removeInterruptionListener(Runnable listener)
  {
    if (executor != null)
    {
      executor.removeInterruptionListener(listener);
    }
  }
  
  /**
   * Sets whether the operation is enabled.
   * 
   * @param enabled specifies whether the operation is enabled
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  /**
   * Sets execution group for the operation.
   * 
   * @param executionGroup execution group
   */
  public void setExecutionGroup(int executionGroup)
  {
    this.executionGroup = executionGroup;
  }
  
  public void setExecutor(ActionExecutor executor)
  {
    this.executor = executor;
    // Each call adds another listener to the new executor and removes none from a previous one.
    executor.addInterruptionListener(new Runnable()
    {
      @Override
      public void run()
      {
        interrupt();
      }
    });
  }
  
  @Override
  public int getExecutionGroup()
  {
    return executionGroup;
  }
  
  @Override
  public boolean isEnabled()
  {
    // The operation is enabled only when both its own flag and the superclass agree.
    if (enabled && super.isEnabled())
    {
      return true;
    }
    
    return false;
  }
  
  public UserSettings getSettings()
  {
    return userSettings;
  }
  
  protected ActionWorker getActionWorker()
  {
    return actionWorker;
  }
  
  public ActionExecutor getExecutor()
  {
    return executor;
  }
  
  public AggreGateDeviceController getDeviceController()
  {
    return deviceController;
  }
  
  public void setDeviceController(AggreGateDeviceController deviceController)
  {
    this.deviceController = deviceController;
  }
  
  @Override
  public DataTable getDefaultParameters()
  {
    return defaultParameters;
  }
  
  public void setDefaultParameters(DataTable defaultParameters)
  {
    this.defaultParameters = defaultParameters;
  }
  
  /**
   * The interrupted and cancelled flags are set from other threads and checked at the top of each
   * pass of the step loop.
   */
  protected class ActionWorker extends Thread
  {
    private final DataTable params;
    private boolean interrupted;
    private boolean cancelled;
    private ActionIdentifier actionId;
    
    public ActionWorker(String name, DataTable params)
    {
      super(name);
      this.params = params;
    }
    
    @Override
    public void interrupt()
    {
      interrupted = true;
      ExecutionHelper.requestCancel(InvokeActionOperation.this);
    }
    
    public void cancel()
    {
      // Unlike interrupt, cancellation sends one last step with a null response before the loop
      // stops.
      cancelled = true;
    }
    
    @Override
    public void run()
    {
      try
      {
        // The new action gets the worker's parameters as its input.
        actionId = ActionUtils.initAction(getContext(), actionName, new ServerActionInput(params), null, null);
        
        if (actionId == null)
        {
          // A null id is turned into an exception here instead of being stepped with.
          throw new ContextRuntimeException("Unexpected actionId == NULL");
        }
        
        stepAction(null);
      } catch (ContextException ex)
      {
        // If initialization fails, no tree events are sent, because stepAction is never reached.
        ClientUtils.showError(Level.INFO, ex);
      }
    }
    
    protected void setActionId(ActionIdentifier actionId)
    {
      this.actionId = actionId;
    }
    
    protected ActionIdentifier getActionId()
    {
      return actionId;
    }
    
    /**
     * resp is the first response sent to the action: null for a freshly initialized action, a
     * prepared response when a subclass starts the loop.
     */
    protected void stepAction(GenericActionResponse resp) throws HeadlessException, ContextRuntimeException
    {
      // Without a main frame no tree events are sent, but the action still runs.
      final SystemTree systemTree = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getSystemTree() : null;
      
      if (systemTree != null)
      {
        systemTree.fireOperationInvoked(getContextName(), InvokeActionOperation.this);
      }
      
      GenericActionResponse actionResponse = resp;
      GenericActionCommand cmd = null;
      
      try
      {
        do
        {
          // An interrupted worker stops without any further step request.
          if (interrupted)
          {
            break;
          }
          
          if (cancelled)
          {
            ActionUtils.stepAction(getContext(), actionId, null, null);
            break;
          }
          
          // The previous command's response goes back with this step; the first pass sends resp as
          // given.
          cmd = ActionUtils.stepAction(getContext(), actionId, actionResponse, null);
          
          if (cmd == null)
          {
            break;
          }
          
          // A command marked last is still executed, but the loop then ends and its response is
          // never stepped back to the server.
          actionResponse = processCommand(cmd);
          
          actionResponse.setRequestId(cmd.getRequestId());
        } while (!cmd.isLast());
      } catch (Exception ex)
      {
        // Any failure is shown with the current command's title, or none before the first command;
        // the finished event below still fires.
        ClientUtils.showError(Level.INFO, null, cmd == null ? null : cmd.getTitle(), ex);
      }
      
      if (systemTree != null)
      {
        systemTree.fireOperationFinished(getContextName(), InvokeActionOperation.this);
      }
    }
    
    private GenericActionResponse processCommand(GenericActionCommand cmd) throws HeadlessException
    {
      GenericActionResponse resp = ExecutionHelper.executeCommand(InvokeActionOperation.this, cmd);
      
      if (resp == null)
      {
        // A null result from the command is replaced with an empty response, so the loop always
        // has one to send and to tag with the request id.
        resp = new GenericActionResponse(null);
      }
      resp.setRequestId(cmd.getRequestId());
      return resp;
    }
  }
}
