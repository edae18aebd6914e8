/*
 * Runs several context actions as one batch through the operation's context. addAction records a
 * context path, action name and initial parameters, keeping insertion order. execute cancels the
 * stored worker and starts a new one. That worker calls the context's "initActions" function with
 * one record per recorded action and takes the returned action id. It then enters the inherited
 * step loop with a response that wraps the execute parameters. The batch worker is not stored, so
 * interrupt and the cancel at the start of a later execute do not reach it.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;

import java.util.LinkedHashSet;

import javax.swing.JOptionPane;

public class InvokeActionsOperation extends InvokeActionOperation
{
  /**
   * ContextActionHolder keeps Object's equality, so adding the same path and action twice still
   * gives two batch entries.
   */
  private final LinkedHashSet<ContextActionHolder> contextActions = new LinkedHashSet<ContextActionHolder>();
  
  public InvokeActionsOperation(String name, String description, String iconId, String group, Context context, UserSettings userSettings, AggreGateDeviceController deviceController)
  {
    super(name, description, iconId, group, context, userSettings);
    setDeviceController(deviceController);
  }
  
  public void addAction(String contextPath, String actionName, DataTable input)
  {
    contextActions.add(new ContextActionHolder(contextPath, actionName, input));
  }
  
  @Override
  public void execute(DataTable params)
  {
    if (getActionWorker() != null)
    {
      // Only marks the stored worker; it stops on its step loop's next pass after one final
      // null-response step.
      getActionWorker().cancel();
    }
    
    new ActionWorker("initBatchAction", params)
    {
      @Override
      public void run()
      {
        try
        {
          if (contextActions.isEmpty())
          {
            // With no actions recorded the worker ends before any function call or tree event.
            return;
          }
          
          Context utilsContext = getContext();
          
          if (utilsContext == null)
          {
            // The message is the localized text with "utilities" appended.
            JOptionPane.showMessageDialog(ComponentHelper.getMainFrame(), Cres.get().getString("conNotAvail") + "utilities");
            return;
          }
          
          FunctionDefinition fd = utilsContext.getFunctionDefinition("initActions");
          
          // The function's input format must define the context, actionName and initialParameters
          // fields set below.
          DataTable actions = new DataTable(fd.getInputFormat());
          
          for (ContextActionHolder contextAction : contextActions)
          {
            DataRecord rec = actions.addRecord();
            rec.setValue("context", contextAction.contextPath);
            rec.setValue("actionName", contextAction.actionName);
            rec.setValue("initialParameters", contextAction.parameters);
          }
          
          // The batch action id is read from the "actionId" field of the first record the function
          // returns.
          ActionIdentifier actionId = new ActionIdentifier(utilsContext.callFunction(fd.getName(), actions).rec().getString("actionId"));
          
          setActionId(actionId);
          
          // The execute parameters are sent as the first response of the step loop, not as action
          // input.
          GenericActionResponse resp = new GenericActionResponse(params);
          
          stepAction(resp);
        } catch (ContextException ex)
        {
          // Rethrown unchecked, which ends this worker thread.
          throw new ContextRuntimeException(ex.getMessage() + ": ", ex);
        }
      }
    }.start();
  }
  
  class ContextActionHolder
  {
    String contextPath;
    String actionName;
    DataTable parameters;
    
    public ContextActionHolder(String contextPath, String actionName, DataTable parameters)
    {
      this.contextPath = contextPath;
      this.actionName = actionName;
      this.parameters = parameters;
    }
  }
}
