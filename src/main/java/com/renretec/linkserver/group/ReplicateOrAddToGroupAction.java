/*
 * Drag-and-drop action on a group: it fetches the dropped source contexts and either replicates a
 * single existing visible member or adds the sources to the group through its add function. The
 * toChildren flag is held on the definition and handed to the ReplicateAction used for
 * replication.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.common.ReplicateAction;

import java.util.List;

public class ReplicateOrAddToGroupAction extends ServerActionDefinition
{

    private boolean toChildren;

    public ReplicateOrAddToGroupAction(String name, String description)
    {
        // Defaults toChildren to false.
        this(name, description, false);
    }

    public ReplicateOrAddToGroupAction(String name, String description, boolean toChildren)
    {
        super(name, description, ReplicateOrAddToGroupActionImpl.class);

        setToChildren(toChildren);
    }

    public static class ReplicateOrAddToGroupActionImpl extends ServerAction
    {
        @Override
        public ActionResult execute(ServerActionInput parameters)
                throws ContextException
        {
            ReplicateOrAddToGroupAction def = (ReplicateOrAddToGroupAction) getActionDefinition();
            List<ServerContext> fromContexts =
                    getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(),
                            parameters, getCallerController(), getDefiningContext().getPath());

            // With no sources selected nothing changes.
            if (fromContexts.size() == 0)
                return null;

            ServerContext<?, ?> invokerContext = getDefiningContext();
            // A single source that is already a visible member is replicated; other sources are added as members
            boolean isVisibleChild = false;
            // Membership is checked only when there is exactly one source, by comparing its path
            // with every visible child; with two or more sources all are added, even if some are
            // already members.
            if (fromContexts.size() == 1) {
                for (Context con : invokerContext.getVisibleChildren(getCallerController())) {
                    if (con.getPath().equals(fromContexts.get(0).getPath())) {
                        isVisibleChild = true;
                    }
                }
            }
            if (isVisibleChild) {
                ReplicateAction replicateAction = new ReplicateAction(def.getName(), def.getDescription(), def.toChildren);
                // Replication is delegated by redirecting the invoker context to a new
                // ReplicateAction carrying this definition's name, description and toChildren
                // flag.
                redirect(invokerContext, replicateAction, parameters);
            } else {
                // Each source is added by its path, with one add call per context.
                for(Context con : fromContexts)
                    invokerContext.callFunction("add", getCallerController(), con.getPath());
            }

            return null;
        }
    }

    public void setToChildren(boolean toChildren)
    {
        this.toChildren = toChildren;
    }

    public boolean isToChildren()
    {
        return toChildren;
    }
}
