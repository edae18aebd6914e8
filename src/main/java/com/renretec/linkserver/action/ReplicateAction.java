/*
 * Copies configuration from a source context onto the defining context or onto its visible
 * children. The source comes from drag and drop or a selection; its getCopyData function receives
 * the recipient paths, and the user edits the result. The edited table goes to the invoker's
 * "copy" or "copyToChildren" function, and the results are shown. The toChildren flag on the
 * definition chooses the recipients, title, help id, icon and function.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;

public class ReplicateAction extends ServerActionDefinition {
  
  private boolean toChildren;
  
  public static class ReplicateActionImpl extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      // The definition must be a ReplicateAction, otherwise this cast throws.
      ReplicateAction def = (ReplicateAction)getActionDefinition();
      
      Context fromContext = getProcessor().fetchDnDSourceContext(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController(), getDefiningContext().getPath());
      
      if (fromContext == null) return null;

      DataTable copyData = null;
      Context<?, ?> invokerContext = getDefiningContext();
      
      // Holds one path per recipient: each visible child, or only the invoker itself.
      DataTable recipients = new DataTable(AbstractContext.FIFT_GET_COPY_DATA_RECIPIENTS);

      if (def.toChildren) {
        for (Context child : invokerContext.getVisibleChildren(getCallerController())) recipients.addRecord().addString(child.getPath());
      } else {
        recipients.addRecord().addString(invokerContext.getPath());
      }
      
      // Passes null as the first argument and the recipient table as the second.
      copyData = fromContext.callFunction("getCopyData", getCallerController(), new Object[] { null, recipients });
      
      String title = def.toChildren ? Lsres.get().getString("conReplicateConfigToChildren") : Lsres.get().getString("conReplicateConfig");
      String helpId = def.toChildren ? "ls_actions_replicate_to_children" : "ls_actions_replicate"; 
     
      DataTable finalCopyData = getProcessor().editData(title, copyData, false, false, "cm_replicate", helpId, Lsres.get().getString("conReplicateSettingsHelp"), null);
      
      // Null means the user cancelled the edit, so nothing is copied.
      if (finalCopyData == null) return null;
          
      DataTable replicationResults = null;
      
      replicationResults = invokerContext.callFunction(def.toChildren ? "copyToChildren" : "copy", getCallerController(), finalCopyData);
      
      getProcessor().editData(def.getDescription(), replicationResults, false, true);
      
      return null;
    }
  }
  
  public ReplicateAction(String name, String description) {
    // Defaults to replicating onto the defining context itself.
    this(name, description, false);
  }
  
  public ReplicateAction(String name, String description, boolean toChildren) {
    super(name, description, ReplicateActionImpl.class);
    setToChildren(toChildren);
    // The icon is chosen once here; changing toChildren later through the setter does not update
    // it.
    setIcon(toChildren ?  "cm_replicate_to_children" : "cm_replicate");
  }
  
  public void setToChildren(boolean toChildren) {
    this.toChildren = toChildren;
  }
  
  public boolean isToChildren() {
    return toChildren;
  }
}
