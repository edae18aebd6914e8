/*
 * An action that either adds contexts to the defining context or replicates into it. The source
 * contexts come from the processor, given a localized prompt and the defining context's path. If
 * exactly one source is chosen and it is already a visible child of the defining context, the call
 * is redirected to a new ReplicateAction with this definition's name, description and toChildren.
 * Otherwise the defining context's "add" function is called once for each source. It returns null
 * in every case.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ReplicateAction;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.util.List;

public class ReplicateOrAddToGroupAction extends ServerActionDefinition {
    /**
     * Read only on the replicate path, where it is passed on to ReplicateAction.
     */
    private boolean toChildren;

    public static class ReplicateOrAddToGroupActionImpl extends ServerAction {
        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException {
            ReplicateOrAddToGroupAction def = (ReplicateOrAddToGroupAction) getActionDefinition();
            List<ServerContext> fromContexts = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController(), getDefiningContext().getPath());

            // If no source is chosen, the action returns without adding or replicating anything.
            if (fromContexts.size() == 0) {
                return null;
            }

            ServerContext invokerContext = getDefiningContext();

            boolean isVisibleChild = false;

            // The membership check runs only for a single source: with sources A and B, where A is
            // already a child, "add" is still called for both A and B.
            if (fromContexts.size() == 1) {
                Context ic = invokerContext;

                // Matches by path; the loop keeps going after a match, but the result is the same.
                for (Context con : ic.getVisibleChildren(getCallerController())){
                    if (con.getPath().equals((fromContexts.get(0).getPath()))) {
                        isVisibleChild = true;
                    }
                }
            }

            if (!isVisibleChild) {
                for (Context con : fromContexts) {
                    invokerContext.callFunction("add", getCallerController(), con.getPath());
                }
            } else {
                // A new ReplicateAction is built on every run, so a change to toChildren takes
                // effect on the next run.
                ReplicateAction replicateAction = new ReplicateAction(def.getName(), def.getDescription(), def.toChildren);

                redirect(invokerContext, replicateAction, parameters);
            }

            return null;
        }
    }

    /**
     * Leaves toChildren false.
     */
    public ReplicateOrAddToGroupAction(String name, String description) {
        this(name, description, false);
    }

    public ReplicateOrAddToGroupAction(String name, String description, boolean toChildren) {
        super(name, description, ReplicateOrAddToGroupActionImpl.class);

        setToChildren(toChildren);
    }

    public void setToChildren(boolean toChildren) {
        this.toChildren = toChildren;
    }

    public boolean isToChildren() {
        return toChildren;
    }
}
