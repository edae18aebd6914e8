/*
 * Works out which input an action needs by turning the command list it would run into one record
 * of fields. getActionInput expands a context mask. findMatchingParameters builds that input
 * format for each context and accepts it only when all contexts agree. getActionInput then copies
 * values from a previous input and returns either the new table or the unchanged original.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionCommandList;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.action.ActionLocator;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActionInputHelper {

  /**
   * Maps a command type to its converter; any type without an entry becomes a plain table field
   * holding the command's parameters.
   */
  private static final Map<String, ActionCommandConverter> CONVERTERS = new Hashtable<String, ActionCommandConverter>();

  static {
    CONVERTERS.put("confirm", new ConfirmConverter());
    CONVERTERS.put("editData", new EditDataConverter());
  }

  /**
   * Returns null when the list is empty, when a context lacks the action, or when two contexts
   * give different formats.
   */
  public static DataTable findMatchingParameters(List<ServerContext> contexts, String actionName, boolean interactive,
          CallerController<ServerCallerData> caller) {
    DataTable inputFormat = null;

    for (ServerContext context : contexts) {
      ActionDefinition actionDef = context.getActionDefinition(actionName);

      if (actionDef == null) {
        Logger.getLogger("ag.context.actions").info("Unsupported action '" + actionName + "' for context '" + context.getPath() + "'");
        return null;
      }

      ActionDirectory directory;

      // The caller's own action manager directory is used when it has one; otherwise a new server
      // directory is built for this caller.
      if (caller.getCallerData() != null && ((ServerCallerData)caller.getCallerData()).getActionManager() != null) {
        directory = ((ServerCallerData)caller.getCallerData()).getActionManager().getActionDirectory();
      } else {
        directory = new ServerActionDirectory(caller, LinkServer.getContextManager());
      }

      ActionLocator locator = new ServerActionLocator(context.getPath(), actionName);
      List cmds = getCommandList(directory, locator, interactive);
      DataTable fmt = buildInputFormat(cmds);

      // Each context's format is compared with the one before it, so one mismatch anywhere rejects
      // the whole set.
      if (inputFormat != null && !inputFormat.equals(fmt)) {
        Logger.getLogger("ag.context.actions").info("Unmatching action format " + inputFormat + " for action '" + actionName + "' in context '" + context.getPath() + "'");
        return null;
      }

      inputFormat = fmt;
    }

    return inputFormat;
  }

  /**
   * Each command becomes one field named after its request id. For example, a confirm command with
   * optionType 0 becomes an integer field with choices 0 and 1.
   */
  private static DataTable buildInputFormat(List<GenericActionCommand> cmds) {
    TableFormat rf = new TableFormat(1, 1);

    // A null list means the action is not a command list, so it gets a zero-record table that asks
    // for no input.
    if (cmds == null) {
      rf.setMinRecords(0);
      rf.setMaxRecords(0);
      return new DataTable(rf, true);
    }

    for (GenericActionCommand cmd : cmds) {
      ActionCommandConverter converter = CONVERTERS.get(cmd.getType());
      FieldFormat ff = converter != null ? converter.convert(cmd) : null;
      if (ff != null) {
        // A converter may return null, as EditDataConverter does for read-only data; such commands
        // then fall through to the plain table field below.
        ff.setDescription(cmd.getTitle());
      } else {
        ff = FieldFormat.create(cmd.getRequestId().toString(), 'T', cmd.getTitle());
        ff.setDefault(cmd.getParameters());
      }
      rf.addField(ff);
    }

    DataTable dt = new DataTable(rf, true);
    return dt;
  }

  private static List<ActionCommand> getCommandList(ActionDirectory actionDirectory, ActionLocator actionLocator, boolean interactive) {
    ActionDefinition actionDefinition = actionDirectory.getActionDefinition(actionLocator);

    // Unlike findMatchingParameters, which returns null for an unknown action, a failed lookup
    // here throws.
    if (actionDefinition == null) {
      throw new IllegalArgumentException("Not found: " + actionLocator);
    }

    if (!(actionDefinition instanceof ActionCommandList)) {
      return null;
    }

    ActionCommandList list = (ActionCommandList) actionDefinition;

    // When interactive is true, only commands whose isInteractive() is false are kept; otherwise
    // the full list is returned.
    if (interactive) {
      LinkedList res = new LinkedList();

      for (ActionCommand cmd : list.getCommands()) {
        if (!cmd.isInteractive()) {
          res.add(cmd);
        }
      }
      return res;
    }

    return list.getCommands();
  }

  private interface ActionCommandConverter {
    FieldFormat convert(GenericActionCommand command);
  }

  private static class ConfirmConverter implements ActionCommandConverter {
    @Override
    public FieldFormat convert(GenericActionCommand cmd) {
      DataTable params = cmd.getParameters();
      FieldFormat ff = FieldFormat.create(cmd.getRequestId().toString(), 'I');
      Map<Object, String> selectionValues = new LinkedHashMap<Object, String>();

      int optionType = params.rec().getInt("optionType");

      // 0: yes/no, 2: ok/cancel, 1: yes/no/cancel
      if (0 == optionType) {
        selectionValues.put(0, Cres.get().getString("yes"));
        selectionValues.put(1, Cres.get().getString("no"));
      } else if (2 == optionType) {
        selectionValues.put(0, Cres.get().getString("ok"));
        selectionValues.put(2, Cres.get().getString("cancel"));
      } else if (1 == optionType) {
        selectionValues.put(0, Cres.get().getString("yes"));
        selectionValues.put(1, Cres.get().getString("no"));
        selectionValues.put(2, Cres.get().getString("cancel"));
      } else {
        // Any other option type throws out of buildInputFormat and so fails the whole lookup.
        throw new IllegalStateException("Unsupported option type: " + optionType);
      }

      ff.setSelectionValues(selectionValues);

      return ff;
    }
  }

  private static class EditDataConverter implements ActionCommandConverter {
    @Override
    public FieldFormat convert(GenericActionCommand cmd) {
      DataTable params = cmd.getParameters();
      DataTable data = params.rec().getDataTable("data");
      boolean readonly = params.rec().getBoolean("readOnly");

      // Editable data becomes a table field that defaults to the data being edited.
      if (!readonly) {
        FieldFormat ff = FieldFormat.create(cmd.getRequestId().toString(), 'T');

        ff.setDefault(data);
        return ff;
      }

      return null;
    }
  }

/**
 * The mask is expanded before the null check on action, so expansion still runs for a null action.
 */
public static DataTable getActionInput(String mask, String action, boolean interactive, DataTable original, CallerController caller) {

    List contexts = ContextUtils.expandMaskToContexts(mask, LinkServer.getContextManager(), caller);
    if (action == null) return null;

    DataTable res = findMatchingParameters(contexts, action, interactive, caller);

    // Values are copied only for fields that both tables share and only when both tables have a
    // record; extra fields in original are dropped.
    if (original != null && original.getRecordCount() > 0 && res != null && res.getRecordCount() > 0) {
      for (FieldFormat ff : original.getFormat()) {
        if (res.getFormat().hasField(ff.getName())) {
          res.rec().setValue(ff.getName(), original.rec().getValue(ff.getName()));
        }
      }
    }

    if (res == null) return null;
    if (original == null) return res;

    //keep the original unless fields were added or values differ
    for (FieldFormat ff : res.getFormat()) {
      if (!original.getFormat().hasField(ff.getName())) return res;
      if (!Util.equals(original.rec().getValue(ff.getName()), res.rec().getValue(ff.getName()))) return res;
    }
    return original;

  }

}
