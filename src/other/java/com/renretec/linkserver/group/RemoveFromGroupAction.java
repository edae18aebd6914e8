/*
 * A server action definition bound to a single group context, with that group's path as its
 * execution group. When the action runs, it reads "targetContext" from the one input record and
 * calls the group's "remove" function with it as the caller. It always returns null.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

public class RemoveFromGroupAction extends ServerActionDefinition {
    private final DefaultGroupContext defaultGroupContext;

    public static class RemoveFromGroupActionImpl extends ServerAction {
        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException {
            RemoveFromGroupAction def = (RemoveFromGroupAction) getActionDefinition();

            // Input with zero records, or with more than one, is ignored and nothing is removed.
            if (parameters.getData().getRecordCount() != 1) {
                return null;
            }

            String targetContext = parameters.getData().rec().getString("targetContext");

            // Reaches the group through the definition's private field, which this nested class
            // can access.
            def.defaultGroupContext.callFunction("remove", getCallerController(), targetContext);

            return null;
        }
    }

    public RemoveFromGroupAction(String name, String description, DefaultGroupContext defaultGroupContext) {
        super(name, description, RemoveFromGroupActionImpl.class);

        // Checked before setExecutionGroup, which reads the group's path.
        if (defaultGroupContext == null) {
            throw new IllegalArgumentException("Group context is null");
        }

        this.defaultGroupContext = defaultGroupContext;
        setExecutionGroup(defaultGroupContext.getPath());
    }
}
