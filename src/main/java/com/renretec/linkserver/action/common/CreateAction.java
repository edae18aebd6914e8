/*
 * Wraps a call-function action that creates a child context, so the new child can be configured
 * right away. Execution redirects the caller's input to the wrapped action on its target context.
 * It turns the call result into a CreateActionResult by looking up the child named in the input's
 * "name" field. Unless the input's skipConfigure flag is true, it then redirects the same input to
 * the action named configureActionName on that new child. The definition is headless and takes its
 * name, description and icon from the wrapped action.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateActionResult;

public class CreateAction extends ServerActionDefinition
{
  /**
   * Boolean parameter indicating that configure action should be skipped.
   * {@value #TF_SKIP_CONFIGURE}
   */
  public static final String TF_SKIP_CONFIGURE = "skipConfigure";
  
  /**
   * Parameter format for Create action
   */
  public static final TableFormat PARAMETERS_FORMAT = new TableFormat(1, 1);
  /**
   * Fills the shared parameter format once, when the class loads, with a single boolean field.
   */
  static
  {
    PARAMETERS_FORMAT.addField("<" + TF_SKIP_CONFIGURE + "><B>");
  }
  
  private final CallFunctionAction createActionDefinition;
  
  private final String configureActionName;
  
  /**
   * Returns value of <code>skipConfigure</code> parameter. If parameter is not
   * found in parameters table - false is returned.
   * 
   * @param parameters
   *          Action parameters
   * @return value of <code>skipConfigure</code> parameter if found or
   *         <code>false</code> otherwise
   */
  public static Boolean skipConfigure(ServerActionInput parameters)
  {
    // An absent field yields false; a present one yields its stored boolean.
    return parameters.getData().hasField(TF_SKIP_CONFIGURE) ? parameters.getData().rec().getBoolean(TF_SKIP_CONFIGURE) : false;
  }
  
  /**
   * Perform redirect to <code>configureAction</code> defined inside given
   * <code>def</code>. Configure action is redirected to newly created context.
   * 
   * @param def
   *          Create action definition
   * @param car
   *          Result of performing CreateAction
   * @return <code>car</code>
   * @throws ContextException
   *           on redirect failure
   */
  public static ActionResult redirectToConfigureAction(ServerAction serverAction, ServerActionInput parameters, CreateAction def, CreateActionResult car) throws ContextException
  {
    // The configure action is looked up on the newly created child, not on this action's context;
    // if the child has none, the result is returned without configuring.
    ActionDefinition ad = car.getCreatedContext().getActionDefinition(def.configureActionName);
    if (ad == null)
      return car;
    
    // The configure action's own result is not used; the creation result is returned either way.
    serverAction.redirect(car.getCreatedContext(), ad, parameters);
    
    return car;
  }
  
  public CreateAction(CallFunctionAction create, String configureActionName)
  {
    super(create.getName(), CreateActionImpl.class);
    
    this.createActionDefinition = create;
    this.configureActionName = configureActionName;
    
    setHeadless(true);
    setDescription(create.getDescription());
    setIconId(create.getIconId());
  }
  
  /**
   * Registers each command of the wrapped action on this definition, in the order getCommands
   * returns them.
   */
  protected void registerCommands()
  {
    for (ActionCommand command : createActionDefinition.getCommands())
    {
      registerCommand(command);
    }
  }
  
  public static CreateActionResult convertCallFunctionResultToCreateActionResult(Context container, CallFunctionResult result, CallerController caller)
  {
    // Null covers each missing piece: no result, no input or output table, an empty input, or an
    // input without a "name" field; the output is only checked for null.
    if (result == null || result.getInput() == null || result.getOutput() == null || result.getInput().getRecordCount() < 1 || !result.getInput().getFormat().hasField("name"))
      return null;
    
    String name = result.getInput().rec().getString("name");
    
    if (name == null)
      return null;
    
    // The new child is found by the name the caller typed, looked up under the container with the
    // caller's controller; if it is not found, null is returned.
    ServerContext child = (ServerContext) container.getChild(name, caller);
    
    if (child == null)
      return null;
    
    return new CreateActionResult(child);
  }
  
  public static class CreateActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      CreateAction def = (CreateAction) getActionDefinition();
      
      // The wrapped action's target context is resolved for this caller; without one, nothing is
      // created and null is returned.
      Context parent = def.createActionDefinition.getTargetContext(getCallerController());
      if (parent == null)
        return null;
      
      // The wrapped action's result is cast to CallFunctionResult before conversion; a null result
      // passes the cast and is turned into null below.
      CallFunctionResult result = (CallFunctionResult) redirect((ServerContext) parent, def.createActionDefinition, parameters);
      
      CreateActionResult car = convertCallFunctionResultToCreateActionResult(parent, result, getCallerController());
      
      if (car == null)
        return null;
      
      // With skipConfigure true, the creation result is returned without opening the configure
      // action.
      if (skipConfigure(parameters))
        return car;
      
      return redirectToConfigureAction(this, parameters, def, car);
    }
  }
}
