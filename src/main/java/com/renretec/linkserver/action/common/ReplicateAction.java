/*
 * Defines an action that copies settings from a source context into the context it is invoked on,
 * or into each visible child of that context. The impl asks for a source, asks that source for
 * copy data addressed to the recipients, lets the user edit it, calls copy or copyToChildren on
 * the invoking context with the edited table, and shows the returned results. The toChildren flag
 * chooses the recipients, titles, help id and function called.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;

public class ReplicateAction extends ServerActionDefinition
{

    /**
     * Read by the impl on every run; the icon, however, is chosen only in the constructor, so
     * setToChildren after construction changes recipients and titles but not the icon.
     */
    private boolean toChildren;

    public ReplicateAction(String name, String description)
    {
        this(name, description, false);
    }

    public ReplicateAction(String name, String description, boolean toChildren)
    {
        super(name, description, ReplicateActionImpl.class);
        
        this.setToChildren(toChildren);
        
        this.setIconId(toChildren ? "cm_replicate_to_children" : "cm_replicate");
    }

    public static class ReplicateActionImpl extends ServerAction
    {

        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException
        {
            // The cast requires this impl to be run from a ReplicateAction definition.
            ReplicateAction def = (ReplicateAction) this.getActionDefinition();
            
            Context fromContext = this.getProcessor().fetchDnDSourceContext(Cres.get().getString("conSelectSource"), this.getActionDefinition(), parameters, this.getCallerController(), this.getDefiningContext().getPath());
            // A null source means no source was chosen; the action ends with nothing copied.
            if (fromContext == null)
                return null;

            DataTable copyData = null;
            
            Context<ServerContext, ServerContextManager> invokerContext = this.getDefiningContext();
            // Recipients are listed by path, one row each: every child visible to the caller, or
            // only the invoker itself. With no visible children the table stays empty.
            DataTable recipients = new SimpleDataTable(AbstractContext.FIFT_GET_COPY_DATA_RECIPIENTS);
            if (def.toChildren)
            {
                for (Context child : invokerContext.getVisibleChildren(this.getCallerController()))
                    recipients.addRecord().addString(child.getPath());
            }
            else
                recipients.addRecord().addString(invokerContext.getPath());
            // The first argument is passed as null; the recipients table goes second.
            copyData = fromContext.callFunction("getCopyData", this.getCallerController(), new Object[] {null, recipients});
            
            String title = (def.toChildren ? Lsres.get().getString("conReplicateConfigToChildren") : Lsres.get().getString("conReplicateConfig")) + " (" + fromContext + " > " + invokerContext + ")";
            String helpId = def.toChildren ? "ls_actions_replicate_to_children" : "ls_actions_replicate";
            DataTable finalCopyData = this.getProcessor().editData(title, copyData, false, false, "cm_replicate", helpId, Cres.get().getString("replicateSettingsHelp"), null, null);
            
            // Cancelling the edit dialog ends the action before any copy call is made.
            if (finalCopyData == null)
                return null;
            
            DataTable replicationResults = null;            
            // The function is called with the caller's controller, and its result table is shown
            // read back to the user below.
            replicationResults = invokerContext.callFunction(def.toChildren ? "copyToChildren" : "copy", getCallerController(), finalCopyData);
 
            this.getProcessor().editData(def.getDescription(), replicationResults, false, true);
            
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
