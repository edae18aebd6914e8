/*
 * Copies a context that the user picks as a template into the editable-children context that
 * defines this action. When the source already sits under that context, the copy gets a "_copy"
 * name and a "copy of" description, and the user may edit both before copying, with a retry after
 * each failure. A source from elsewhere keeps its name and description and is copied without a
 * dialog. Either way, the copy is made by calling the defining context's "makeCopy" function with
 * the source path, the new name and the new description.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;

public class CreateFromTemplateAction extends ServerAction {

  /**
   * Single-record table of name and description, with default values taken from resource strings.
   */
  private static final TableFormat COPY_PROPERTIES_FORMAT = new TableFormat(1, 1);

  static {
    COPY_PROPERTIES_FORMAT.addField("<name><S><D=" + Lsres.get().getString("ecNewName") + ">");
    COPY_PROPERTIES_FORMAT.addField("<description><S><D=" + Lsres.get().getString("ecNewDescription") + ">");
  }

  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException {
    EditableChildrenContext def = (EditableChildrenContext) getDefiningContext();
    Context accepted = getProcessor().fetchDnDSourceContext(Lsres.get().getString("ecSelectTemplate"), getActionDefinition(), parameters, getCallerController(), def.getPath());
    if (accepted == null) {
      return null;
    }

    // True when the picked source is a direct child of the defining context.
    boolean cloneToSameParent = def.getPath().equals(accepted.getParent().getPath());
    // For example, a source "pump" under the same parent becomes "pump_copy", and
    // generateChildName derives the final name from that.
    String newNameSource = cloneToSameParent ? accepted.getName() + "_copy" : accepted.getName();
    String newName = def.generateChildName(newNameSource);
    String newDesc = cloneToSameParent ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), accepted.getDescription()) : accepted.getDescription();

    DataTable copyProps = new DataTable(COPY_PROPERTIES_FORMAT, new Object[] {newName, newDesc});

    if (cloneToSameParent) {
      boolean error;
      do {
        error = false;
        // Each retry feeds back the values entered last time. A null table ends the action without
        // copying.
        copyProps = getProcessor().editData(Lsres.get().getString("ecCloneProperties"), copyProps, "cm_make_copy", "ls_actions_create_from_template", null);
        if (copyProps == null) {
          return null;
        }
        try {
          def.callFunction("makeCopy", getCallerController(), new Object[] {accepted.getPath(), copyProps.rec().getString("name"), copyProps.rec().getString("description")});
        } catch (Exception ex) {
          getProcessor().showError(ex);
          error = true;
        }
      } while (error);
    } else {
      // No dialog is shown here, and an exception from makeCopy is not caught, so it leaves the
      // action.
      def.callFunction("makeCopy", getCallerController(), new Object[] {accepted.getPath(), copyProps.rec().getString("name"), copyProps.rec().getString("description")});
    }
    return null;
  }
}
