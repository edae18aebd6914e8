/*
 * Wraps a function-calling action that creates a child context, then runs a named configuration
 * action on the new child. The parent context is resolved for the caller and the create call is
 * redirected to it. The "name" field of the call's input is then used to find the new child under
 * that parent. If the child offers an action named configureActionName, that action is redirected
 * to the child with the same parameters. Otherwise the create result is returned unchanged.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;

public class CreateAction extends ServerActionDefinition {

  public static class CreateActionImpl extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      CreateAction def = (CreateAction) getActionDefinition();

      Context parent = def.createActionDefinition.getTargetContext(getCallerController());

      if (parent == null) {
        return null;
      }

      // The cast relies on the redirected create action yielding a CallFunctionResult.
      CallFunctionResult result = (CallFunctionResult) redirect((ServerContext) parent, def.createActionDefinition, parameters);

      CreateActionResult car = convertCallFunctionResultToCreateActionResult(parent, result, getCallerController());

      if (car == null) {
        return null;
      }

      ActionDefinition ad = car.getCreatedContext().getActionDefinition(def.configureActionName);

      if (ad == null) {
        return car;
      }

      // The configuration action's own result is dropped; the caller always gets the create
      // result.
      redirect(car.getCreatedContext(), ad, parameters);

      return car;
    }

  }

  private final CallFunctionAction createActionDefinition;
  private final String configureActionName;

  public CreateAction(CallFunctionAction create, String configureActionName) {
    super(create.getName(), CreateActionImpl.class);
    this.createActionDefinition = create;
    this.configureActionName = configureActionName;

    setHeadless(true);
    setDescription(create.getDescription());
    setIcon(create.getIcon());
  }

  /**
   * Exposes the wrapped action's commands unchanged, so callers see the same confirmation and
   * input steps it declares.
   */
  @Override
  protected void registerCommands() {
    for (ActionCommand command : createActionDefinition.getCommands()) {
      registerCommand(command);
    }
  }

  /**
   * Returns null unless both tables exist, the input has at least one record with a "name" field
   * holding a non-null value, and container.getChild finds that name for the caller. For example,
   * an input name "dev1" yields the container's child "dev1".
   */
  public static CreateActionResult convertCallFunctionResultToCreateActionResult(Context container, CallFunctionResult result, CallerController caller) {
    if (result == null || result.getInput() == null || result.getOutput() == null) {
      return null;
    }

    if (result.getInput().getRecordCount() < 1 || !result.getInput().getFormat().hasField("name")) {
      return null;
    }

    String name = result.getInput().rec().getString("name");

    if (name == null) {
      return null;
    }

    ServerContext child = (ServerContext) container.getChild(name, caller);

    if (child == null) {
      return null;
    }

    return new CreateActionResult(child);
  }

}
