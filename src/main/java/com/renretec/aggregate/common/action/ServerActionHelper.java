/*
 * Static helpers that start actions of server contexts and ask simple questions while an action
 * runs. initAction looks up the definition for the caller, wraps the inputs in a ServerActionInput
 * and hands it to the context. executeNonInteractively builds on that: it keeps stepping the
 * action with default or empty responses until the action ends or a step cap is reached, and
 * collects the errors the action shows. The select methods build a small table, pass it through
 * the processor's editData and map the edited result back. selectVariable and selectField both go
 * through selectName.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ErrorCollector;
import com.renretec.linkserver.context.BaseServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starting the actions of server contexts, running them without a user, and small questions that
 * actions often ask.
 */
public class ServerActionHelper
{
  /**
   * Steps after which an action run without a user is stopped, as it would never end.
   */
  private static final int MAX_NON_INTERACTIVE_STEPS = 10000;
  
  /**
   * Field names of the tables built here. "option" is used both by selectOption and by selectName.
   */
  private static final String FIELD_SELECTED = "selected";
  private static final String FIELD_CONTEXT = "context";
  private static final String FIELD_OPTION = "option";
  
  /**
   * Starts the named action of the context for the caller. The initial parameters are passed to the
   * action, inputData holds answers prepared for its commands, and the environment is that of the
   * expressions it evaluates.
   */
  public static ActionIdentifier initAction(BaseServerContext context, String actionName, CallerController caller, DataTable initialParameters, DataTable inputData,
      Map<String, Object> environment, ActionExecutionMode mode, ErrorCollector collector) throws ContextException
  {
    // The lookup takes the caller into account, so an action this caller may not see also returns
    // null and is reported as unavailable.
    ActionDefinition def = context.getActionDefinition(actionName, caller);
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conActNotAvail") + actionName);
    }
    
    ServerActionInput input = new ServerActionInput(initialParameters);
    input.setInputData(inputData);
    input.setEnvironment(environment);
    
    // The returned identifier is what stepAction needs to drive this action.
    return context.initAction(def, input, mode, caller);
  }
  
  public static Map<String, String> executeNonInteractively(Context context, String actionName, DataTable initialParameters, DataTable inputData, CallerController caller)
      throws ContextException
  {
    // Passes no environment and a null execution mode.
    return executeNonInteractively(context, actionName, initialParameters, inputData, null, null, caller);
  }
  
  /**
   * Runs the action to its end without a user: each command that asks something gets its default
   * answer (or the one prepared in inputData). Returns the errors the action reported, message to
   * details.
   */
  public static Map<String, String> executeNonInteractively(Context actionContext, String actionName, DataTable initialParameters, DataTable inputData,
      Map<String, Object> environment, ActionExecutionMode mode, CallerController caller) throws ContextException
  {
    // Only a BaseServerContext provides initAction and stepAction, which this loop needs.
    if (!(actionContext instanceof BaseServerContext))
    {
      throw new ContextException("Cannot run actions of context '" + actionContext.getPath() + "' without a user");
    }
    BaseServerContext context = (BaseServerContext) actionContext;
    
    Map<String, String> errors = new LinkedHashMap<String, String>();
    
    // No error collector is passed, so problems while starting the action surface only as a
    // ContextException.
    ActionIdentifier actionId = initAction(context, actionName, caller, initialParameters, inputData, environment, mode, null);
    
    // The first step sends no response because the action has not sent any command yet.
    GenericActionResponse response = null;
    
    for (int step = 0; step < MAX_NON_INTERACTIVE_STEPS; step++)
    {
      GenericActionCommand command = context.stepAction(actionId, response, caller);
      
      // A null command means the action has finished.
      if (command == null)
      {
        return errors;
      }
      
      // An error message becomes the map key, or the command title when the message is null. A
      // second error with the same key overwrites the details of the first, so two errors both
      // reading "Timeout" leave one entry.
      if (ServerActionCommandProcessor.CMD_SHOW_ERROR.equals(command.getType()) && command.getParameters() != null && command.getParameters().getRecordCount() > 0)
      {
        DataRecord rec = command.getParameters().rec();
        String message = rec.getString("message");
        errors.put(message != null ? message : String.valueOf(command.getTitle()), rec.getString("ex"));
      }
      
      // No response is sent to the last command; the action ends here.
      if (command.isLast())
      {
        return errors;
      }
      
      // A command that expects an answer gets its default response. Any other command gets a
      // response that carries only its request id, so the action can go on to the next step.
      response = ServerActionCommandProcessor.isAnswered(command) ? command.createDefaultResponse() : new GenericActionResponse(null, false, command.getRequestId());
    }
    
    // The loop reaches this point only after MAX_NON_INTERACTIVE_STEPS commands, none of them last
    // and none null.
    Log.CONTEXT_ACTIONS.warn("Action '" + actionName + "' of context '" + context.getPath() + "' did not end after " + MAX_NON_INTERACTIVE_STEPS + " steps, stopping it");
    // The action is destroyed only when the caller has caller data with an action manager.
    // Otherwise it is left as it is, and only the error is reported.
    ActionManager manager = caller.getCallerData() != null ? caller.getCallerData().getActionManager() : null;
    if (manager != null)
    {
      manager.destroyAction(actionId);
    }
    errors.put(Cres.get().getString("error"), "Action did not end");
    return errors;
  }
  
  /**
   * The record given to an entity-related action (one started for a variable or event record), or
   * null when the action was not started so.
   */
  public static DataRecord getEntityRelatedModeRecord(ServerActionInput parameters)
  {
    // Null parameters are treated the same as parameters with no data.
    DataTable data = parameters != null ? parameters.getData() : null;
    if (data == null || data.getRecordCount() == 0)
    {
      return null;
    }
    TableFormat format = data.getFormat();
    // All three entity-related fields must be present. Otherwise the input was not built for an
    // entity-related start.
    if (!format.hasField(EntityRelatedActions.FIELD_CONTEXT) || !format.hasField(EntityRelatedActions.FIELD_ENTITY) || !format.hasField(EntityRelatedActions.FIELD_RECORD))
    {
      return null;
    }
    // Only the first record of the input is read, and from its nested record table only the first
    // row is used.
    DataTable record = data.rec().getDataTable(EntityRelatedActions.FIELD_RECORD);
    return record != null && record.getRecordCount() > 0 ? record.rec() : null;
  }
  
  /**
   * Asks for one of the options (value to description); null when the user cancelled.
   */
  public static Integer selectOption(String title, Map<Integer, String> options, Integer defaultValue, ServerActionCommandProcessor processor)
  {
    FieldFormat ff = FieldFormat.create(FIELD_OPTION, 'I', title);
    for (Map.Entry<Integer, String> option : options.entrySet())
    {
      ff.addSelectionValue(option.getKey(), option.getValue());
    }
    // The default is the given value, else the first key in the map's iteration order, else null
    // when the map is empty.
    ff.setDefault(defaultValue != null ? defaultValue : (options.isEmpty() ? null : options.keySet().iterator().next()));
    
    TableFormat format = new TableFormat(1, 1);
    format.addField(ff);
    
    DataTable res = processor.editData(title, new SimpleDataTable(format, true));
    // A null or empty result is taken as a cancel. Otherwise the chosen integer is read from the
    // first record.
    return res != null && res.getRecordCount() > 0 ? res.rec().getInt(FIELD_OPTION) : null;
  }
  
  /**
   * Lets the user tick some of the contexts (all ticked at first); null when the user cancelled.
   */
  public static Collection<Context> selectContexts(String title, List<Context> contexts, ContextManager contextManager, CallerController caller,
      ServerActionCommandProcessor processor)
  {
    TableFormat format = new TableFormat(0, contexts.size());
    format.addField(FieldFormat.create(FIELD_SELECTED, 'B'));
    format.addField(FieldFormat.create(FIELD_CONTEXT, 'S', title));
    
    DataTable table = new SimpleDataTable(format);
    for (Context context : contexts)
    {
      DataRecord rec = table.addRecord();
      rec.setValue(FIELD_SELECTED, true);
      // Each context is shown by its toString text. The returned rows are mapped back by position,
      // not by this text.
      rec.setValue(FIELD_CONTEXT, context.toString());
    }
    
    DataTable res = processor.editData(title, table);
    if (res == null)
    {
      return null;
    }
    
    List<Context> selected = new ArrayList<Context>();
    // The i-th returned record stands for the i-th context. With three contexts and the second one
    // unticked, contexts 0 and 2 are returned. Records beyond the list size are skipped.
    int i = 0;
    for (DataRecord rec : res)
    {
      // A null "selected" value counts as not ticked.
      if (i < contexts.size() && Boolean.TRUE.equals(rec.getBoolean(FIELD_SELECTED)))
      {
        selected.add(contexts.get(i));
      }
      i++;
    }
    return selected;
  }
  
  /**
   * Lets the user pick a variable of the context; null when the user cancelled or the context has
   * none.
   */
  public static VariableDefinition selectVariable(String title, Context context, ServerActionCommandProcessor processor, CallerController caller, String iconId, String helpId)
  {
    List<VariableDefinition> definitions = context.getVariableDefinitions(caller);
    
    Map<String, String> options = new LinkedHashMap<String, String>();
    for (VariableDefinition vd : definitions)
    {
      // The name is shown when a variable has no description, and the name is always the value
      // returned.
      options.put(vd.getName(), vd.getDescription() != null ? vd.getDescription() : vd.getName());
    }
    
    String name = selectName(title, options, processor, iconId, helpId);
    // The definition is looked up by the chosen name without the caller.
    return name != null ? context.getVariableDefinition(name) : null;
  }
  
  /**
   * Lets the user pick a field of the format (without asking when there is one only); null when the
   * user cancelled or the format has none.
   */
  public static FieldFormat selectField(String title, TableFormat format, ServerActionCommandProcessor processor, CallerController caller, String iconId, String helpId)
  {
    if (format == null || format.getFieldCount() == 0)
    {
      return null;
    }
    // With a single field there is nothing to choose, so it is returned without asking.
    if (format.getFieldCount() == 1)
    {
      return format.getField(0);
    }
    
    Map<String, String> options = new LinkedHashMap<String, String>();
    for (FieldFormat ff : format)
    {
      options.put(ff.getName(), ff.getDescription() != null ? ff.getDescription() : ff.getName());
    }
    
    String name = selectName(title, options, processor, iconId, helpId);
    return name != null ? format.getField(name) : null;
  }
  
  /**
   * Shows a string choice field with option keys as values and their texts as descriptions. It
   * returns the chosen key, or null when nothing was chosen.
   */
  private static String selectName(String title, Map<String, String> options, ServerActionCommandProcessor processor, String iconId, String helpId)
  {
    // With no options, null is returned without calling editData.
    if (options.isEmpty())
    {
      return null;
    }
    
    FieldFormat ff = FieldFormat.create(FIELD_OPTION, 'S', title);
    for (Map.Entry<String, String> option : options.entrySet())
    {
      ff.addSelectionValue(option.getKey(), option.getValue());
    }
    // The first option in iteration order is preselected.
    ff.setDefault(options.keySet().iterator().next());
    
    TableFormat format = new TableFormat(1, 1);
    format.addField(ff);
    
    // Unlike selectOption, this call passes the icon and help ids through to the processor.
    DataTable res = processor.editData(title, new SimpleDataTable(format, true), iconId, helpId, null);
    // A null or empty result is taken as a cancel. Otherwise the chosen key is read from the first
    // record.
    return res != null && res.getRecordCount() > 0 ? res.rec().getString(FIELD_OPTION) : null;
  }
}
