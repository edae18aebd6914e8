/*
 * Defines the group action "create", which creates an object through the "create" action of a
 * container context and then adds it to the group that owns the action. The definition object
 * holds the container, and the nested action reads it back through getActionDefinition() when it
 * runs. With empty input and a container action that is a CreateAction, the create runs with
 * skipConfigure set. The new context is added as a member, and only then is the caller sent to the
 * configure step.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.common.CreateAction;
import com.renretec.linkserver.context.BaseServerContext;

public class CreateAndAddToGroupAction extends ServerActionDefinition {

    /**
     * Context whose own "create" action does the actual creation; it is set once in the
     * constructor and read by the nested action.
     */
    private final BaseServerContext container;

    public CreateAndAddToGroupAction(BaseServerContext container) {
        super("create", Lsres.get().getString("grpCreateInGroup"), CreateAndAddToGroupActionImpl.class);
        setIconId("cm_create");
        this.container = container;
    }

    /**
     * Creates an instance of the contained children and adds it to the group.
     */
    public static class CreateAndAddToGroupActionImpl extends ServerAction {

        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException {
            DefaultGroupContext groupContext = (DefaultGroupContext) getDefiningContext();
            CreateAndAddToGroupAction def = (CreateAndAddToGroupAction) getActionDefinition();
            // The create action is looked up on the container at run time, not on the group, so
            // the new object is created wherever the container keeps its children.
            ActionDefinition actionDefinition = def.container.getActionDefinition("create");
            CreateAction createAction = null;
            // With no input, ask the CreateAction to skip its configure step; it is run after the member is added
            if (actionDefinition instanceof CreateAction && parameters.getData().getRecordCount() == 0) { // if there are skipConfigure parameter then it isn't empty
                createAction = (CreateAction) actionDefinition;
                parameters = parametersWithSkipConfigureFlag();
            }
            // Runs the container's create action with the original or replaced input; a null
            // result means nothing was created, so no member is added.
            ActionResult result = redirect(def.container, actionDefinition, parameters);
            if (result == null) {
                return null;
            }
            // The result arrives either as a CreateActionResult or as a CallFunctionResult, which
            // is converted against the container to find the created context; a null conversion
            // also ends the action without adding anything.
            CreateActionResult car = result instanceof CreateActionResult ? (CreateActionResult) result : CreateAction.convertCallFunctionResultToCreateActionResult(def.container, (CallFunctionResult) result, getCallerController());
            if (car == null)
                return null;
            // Membership is added by the created context's path, which GroupManager passes to the
            // group's "add" function as the current caller.
            GroupManager.get().addMember(groupContext, car.getCreatedContext().getPath());

            // createAction is non-null only when the skip flag was set above, so it records
            // whether configuration is still pending.
            boolean configureActionWereSkipped = (createAction != null);
            if (configureActionWereSkipped) {
                // The configure step was skipped during creation, so redirect the user to it now for the created context
                return CreateAction.redirectToConfigureAction(this, parameters, createAction, car);
            }
            return null;
        }

        /**
         * Builds a one-record table in CreateAction's parameter format with skipConfigure set to
         * true and wraps it as action input.
         */
        public ServerActionInput parametersWithSkipConfigureFlag() {
            DataTable parametersData = new DataRecord(CreateAction.PARAMETERS_FORMAT).setValue("skipConfigure", true).wrap();
            return new ServerActionInput(parametersData);
        }

    }
}
