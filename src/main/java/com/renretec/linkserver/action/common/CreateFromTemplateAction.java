/*
 * Copies a context the user picks as a template into the defining editable-children context by
 * calling that context's makeCopy function with the source path, a new name and a new description.
 * When the template already sits under that same parent, the user edits the proposed name and
 * description in a dialog that reopens after each failed copy. Otherwise the copy is made at once
 * with generated values. If any row of the makeCopy result has successful set to false, the whole
 * result is shown as errors.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;

public class CreateFromTemplateAction extends ServerAction
{
  /**
   * Shared one-row format holding the proposed name and description; execute fills it
   * positionally, name first.
   */
  public static final TableFormat COPY_PROPERTIES_FORMAT = new TableFormat(1, 1);
  
  static
  {
    COPY_PROPERTIES_FORMAT.addField("<name><S><D=" + Lsres.get().getString("ecNewName") + ">");
    COPY_PROPERTIES_FORMAT.addField("<description><S><D=" + Lsres.get().getString("ecNewDescription") + ">");
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    EditableChildrenContext def = (EditableChildrenContext) getDefiningContext();
    
    // The user chooses the template context; a null choice ends the action with no copy.
    ServerContext<ServerContext, ServerContextManager> accepted = getProcessor().fetchDnDSourceContext(
        Lsres.get().getString("ecSelectTemplate"), 
        getActionDefinition(), parameters, getCallerController(), def.getPath());
    
    if (accepted == null)
      return null;
    
    // The same-parent check compares the defining context's path with the template's parent path.
    boolean cloneToSameParent = def.getPath().equals(accepted.getParent().getPath());
    // Example: a template "pump" under the same parent gives "pump_copy" as the input to
    // generateChildName; under another parent, "pump" is passed as is.
    String newNameSource = cloneToSameParent ? accepted.getName() + "_copy" : accepted.getName();
    
    String newName = def.generateChildName(newNameSource);
    // Only a same-parent copy gets the "copy of" description built from the ecCopyOf pattern;
    // otherwise the template's short description is reused.
    String newDesc = cloneToSameParent ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), accepted.getShortDescription()) : accepted.getShortDescription();

    DataTable copyProps = new SimpleDataTable(COPY_PROPERTIES_FORMAT, new Object[] {newName, newDesc});
    
    if (cloneToSameParent)
    {
      // Each pass shows the last values the user entered, because copyProps is reassigned from the
      // dialog; cancelling returns null, and a copy that throws nothing ends the loop.
      while (true)
      {
        boolean error = false;
        
        copyProps = getProcessor().editData(Lsres.get().getString("ecCloneProperties"), copyProps, "cm_make_copy", "ls_actions_create_from_template", null);
        if (copyProps == null)
          return null;
        
        try
        {
          DataTable res = def.callFunction("makeCopy", getCallerController(),
              new Object[] {accepted.getPath(), copyProps.rec().getString("name"), copyProps.rec().getString("description")});
          logErrors(res);
        }
        catch (Exception ex)
        {
          // The exception is shown to the user and the dialog reopens so the name or description
          // can be corrected.
          getProcessor().showError(ex);
          error = true;
        }
        
        if (!error)
          break;
      }
    }
    else
    {
      // For a template under another parent there is no dialog and no retry; the generated name
      // and description are used directly.
      DataTable res = def.callFunction("makeCopy", getCallerController(),
          new Object[] {accepted.getPath(), copyProps.rec().getString("name"), copyProps.rec().getString("description")});
      logErrors(res);
    }
    
    return null;
  }
  
  private void logErrors(DataTable res)
  {
    boolean errorsFound = false;
    
    // Scanning stops at the first unsuccessful row, but the full result table is shown, including
    // successful rows.
    for (DataRecord rec : res)
    {
      if (!rec.getBoolean("successful"))
      {
        errorsFound = true;
        break;
      }
    }
    
    if (errorsFound)
      getProcessor().editData(Cres.get().getString("errors"), res, true, true);
  }
}
