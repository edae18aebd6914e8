/*
 * Defines the action "createNestedGroup", limited to manager permissions. It runs the "create"
 * action of the group's parent context and adds the created context to this group as a member.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.common.CreateAction;

public class CreateNestedGroupAction extends ServerActionDefinition {

    public CreateNestedGroupAction() {
        // The nested action class shares its simple name with the one in
        // CreateAndAddToGroupAction, but this is a separate class.
        super("createNestedGroup", Lsres.get().getString("grpCreateNestedGroup"), CreateAndAddToGroupActionImpl.class);
        setIconId("st_group");
        setPermissions(ServerPermissionChecker.getManagerPermissions());
    }

    /**
     * Creates a nested group and adds it to the container group.
     */
    public static class CreateAndAddToGroupActionImpl extends ServerAction {

        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException {

            DefaultGroupContext groupContext = (DefaultGroupContext) getDefiningContext();
            // The caller's input is passed through unchanged to the parent's create action, with
            // no skipConfigure handling and no later configure redirect.
            ActionResult result = redirect((ServerContext) groupContext.getParent(), groupContext.getParent().getActionDefinition("create"), parameters);
            // A null result means nothing was created, so no member is added.
            if (result == null) {
                return null;
            }
            // The result is used directly or converted from a CallFunctionResult against the
            // parent, to find the created context; a null conversion ends the action.
            CreateActionResult car = result instanceof CreateActionResult ? (CreateActionResult) result : CreateAction.convertCallFunctionResultToCreateActionResult(groupContext.getParent(), (CallFunctionResult) result, getCallerController());
            if (car == null)
                return null;
            // The created context's path becomes a member of this group through its "add"
            // function.
            GroupManager.get().addMember(groupContext, car.getCreatedContext().getPath());
            return null;
        }
    }
}
