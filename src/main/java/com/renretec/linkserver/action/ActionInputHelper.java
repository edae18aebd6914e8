/*
 * Builds the input table an action needs for the contexts that a mask selects. getActionInput
 * expands the mask and calls findMatchingParameters. For each context, that method gets the
 * action's commands through getCommandList and turns them into a one-record table with
 * buildInputFormat, and it requires every context to produce an equal table. Values from a
 * previously given table are then copied into fields with the same names. The caller gets the
 * original table back when no value differs, and the rebuilt table otherwise; null means the
 * action is missing somewhere or the contexts' formats disagree.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionCommandList;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.action.ActionLocator;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.LinkedList;
import java.util.List;

public class ActionInputHelper {
  
  /**
   * This returns null if any context lacks the action or builds a different table, and also when
   * the list of contexts is empty.
   */
  public static DataTable findMatchingParameters (List<ServerContext> contexts, String actionName, boolean interactive, CallerController<ServerCallerData> caller) {
    
    DataTable inputFormat = null;
    
    for (ServerContext context : contexts) {
      
      ActionDefinition actionDef = context.getActionDefinition(actionName, caller);
      if (actionDef == null) {
        Log.CONTEXT_ACTIONS.debug("Unsupported action '" + actionName + "' for context '" + context.getPath() + "'");
        return null;
      }
      
      ActionDirectory directory = null;
      // The caller's own action manager directory is used when there is one; otherwise a server
      // directory is created for this caller.
      if (caller.getCallerData() != null && caller.getCallerData().getActionManager() != null) {
        directory = caller.getCallerData().getActionManager().getActionDirectory();
      } else {
        directory = new ServerActionDirectory(caller, (ContextManager) Server.getContextManager());
      }
      ActionLocator locator = new ServerActionLocator(context.getPath(), actionName);
      
      List<GenericActionCommand> cmds = (List) getCommandList(directory, locator, interactive);
      DataTable fmt = buildInputFormat(cmds);
      
      // Every context after the first is compared with the table built before it, so the check
      // does not depend on context order.
      if (inputFormat != null && !inputFormat.equals(fmt)) {
        Log.CONTEXT_ACTIONS.info("Unmatching action format " + inputFormat + " for action '" + actionName + "' in context '" + context.getPath() + "'");
        return null;
      }
      
      inputFormat = fmt;
    }
    
    return inputFormat;
  }
  
  private static DataTable buildInputFormat (List<GenericActionCommand> cmds) {
    
    // A single record, in which each command adds one table-typed field.
    TableFormat rf = new TableFormat(1, 1);

    // For an action that is not a command list, the result has no fields and allows zero records.
    if (cmds == null) {
      rf.setMinRecords(0);
      rf.setMaxRecords(0);
      return new SimpleDataTable(rf, true);
    }
    
    for (GenericActionCommand cmd : cmds) {
      
      GenericActionResponse response = cmd.createDefaultResponse();
      
      // probably followup action, skipping
      if (response.getParameters() == null) {
        continue;
      }
      
      response.getParameters().getFormat().setBindingsEditable(true);
      
      // The field is named by the command's request id, which lets a stored input value be matched
      // back to its command; its default is the response's parameters.
      FieldFormat ff  = FieldFormat.create(cmd.getRequestId().toString(), 'T', cmd.getTitle());
      ff.setDefault(response.getParameters());

      rf.addField(ff);
    }
    
    DataTable dt = new SimpleDataTable(rf, true);
    
    return dt;
  }
  
  private static List<ActionCommand> getCommandList (ActionDirectory actionDirectory, ActionLocator actionLocator, boolean interactive) {

    ActionDefinition actionDefinition = actionDirectory.getActionDefinition(actionLocator);
    // A definition that is missing from the directory throws instead of returning null, so the
    // exception reaches getActionInput's caller.
    if (actionDefinition == null) {
      throw new IllegalArgumentException("Not found: " + actionLocator);
    }

    if (!(actionDefinition instanceof ActionCommandList)) {
      return null;
    }

    ActionCommandList list = (ActionCommandList)actionDefinition;
    // When the flag is set, only commands whose isInteractive is false are kept; otherwise the
    // list is returned whole.
    if (interactive) {
      List<ActionCommand> res = new LinkedList<ActionCommand>();

      for (ActionCommand cmd : list.getCommands()) {
        if (!cmd.isInteractive()) {
          res.add(cmd);
        }
      }

      return res;
    }

    return list.getCommands();
  }
  
  public static DataTable getActionInput (String mask, String action, boolean interactive, DataTable original, CallerController caller) {

    List<ServerContext> contexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) Server.getContextManager(), caller);
    // Mask expansion runs before this check, so it runs even when there is no action.
    if (action == null) {
      return null;
    }

    DataTable res = ActionInputHelper.findMatchingParameters(contexts, action, interactive, (CallerController<ServerCallerData>) caller);
    // Values are copied only when both tables have at least one record, and only into fields that
    // exist in the rebuilt table.
    if (original != null && original.getRecordCount() > 0 && res != null && res.getRecordCount() > 0) {
      for (FieldFormat ff : original.getFormat()) {
        if (res.getFormat().hasField(ff.getName())) {
          // Table fields are copied into new tables with editable bindings, so the result does not
          // hold the original's nested tables; other fields take the original value directly.
          if (res.getFormat().getField(ff.getName()).getType() == 'T') {
            DataTable originalTable = original.rec().getDataTable(ff.getName());
            TableFormat newFormat = originalTable.getFormat().clone();
            newFormat.setBindingsEditable(true);
            DataTable newTable = new SimpleDataTable(newFormat);
            DataTableReplication.copy(originalTable, newTable, true);
            res.rec().setValue(ff.getName(), newTable);
          } else {
            res.rec().setValue(ff.getName(), original.rec().getValue(ff.getName()));
          }
        }
      }
    }
    
    if (res == null) {
      return null;
    }
    
    if (original == null) {
      return res;
    }
    
    // An action with no input fields always gets the rebuilt, empty table.
    if (res.getFormat().getFieldCount() == 0) {
      return res;
    }
    
    // The original is returned only if every field of the result exists in it with an equal value.
    // For example, if the result has fields A and B and the original has only A, the result is
    // returned.
    for (FieldFormat ff : res.getFormat()) {
      if (!original.getFormat().hasField(ff.getName())) {
        return res;
      }
      
      Object originalParameter = original.rec().getValue(ff.getName());
      Object newParameter = res.rec().getValue(ff.getName());
      
      if (!Util.equals(originalParameter, newParameter)) {
        return res;
      }
    }
    
    return original;
  }
}
