/*
 * Wraps the send() of one ServerAction in a typed method for each dialog or window. Each method
 * builds a command, either a command class or a GenericActionCommand with a CFT_ parameters table.
 * It then either tells it, which returns at once, or asks it, which blocks the action thread until
 * the caller answers, and decodes the answer table into a plain result. For the generic send(),
 * the ANSWERED_COMMANDS set decides whether to wait; the typed methods decide by calling ask or
 * tell. A missing, empty or unexpected answer maps to a neutral result: null, CLOSED_OPTION,
 * RESPONSE_CLOSED or an empty list.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.ActivateDashboard;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.action.command.EditPropertiesResult;
import com.renretec.aggregate.common.action.command.EditText;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.action.command.SelectEntities;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * What the code of a server action uses to talk to its caller: each method sends one command and,
 * for a command that asks something, waits for the answer. An answer prepared in the action input
 * under the request id of a command is used instead of asking.
 */
public class ServerActionCommandProcessor
{
  public static final String CMD_SHOW_MESSAGE = "showMessage";
  public static final String CMD_SHOW_ERROR = "showError";
  public static final String CMD_BROWSE = "browse";
  public static final String CMD_SHOW_GUIDE = "showGuide";
  public static final String CMD_SHOW_DIFF = "showDiff";
  public static final String CMD_EDIT_REPORT = "editReport";
  public static final String CMD_EDIT_WIDGET = "editWidget";
  
  /**
   * Field order fixes the order of the values in the Object arrays built below; showMessage passes
   * the message, then the level.
   */
  public static final TableFormat CFT_SHOW_MESSAGE = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_MESSAGE.addField("<message><S><F=N>");
    CFT_SHOW_MESSAGE.addField("<level><I>");
  }
  
  /**
   * Unlike CFT_SHOW_MESSAGE, the level comes first here, which matches the array built in
   * showError.
   */
  public static final TableFormat CFT_SHOW_ERROR = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_ERROR.addField("<level><I>");
    CFT_SHOW_ERROR.addField("<message><S><F=N>");
    CFT_SHOW_ERROR.addField("<ex><S><F=N>");
  }
  
  public static final TableFormat CFT_BROWSE = new TableFormat(1, 1, "<uri><S>");
  
  public static final TableFormat CFT_SHOW_GUIDE = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_GUIDE.addField("<invokerContext><S><F=N>");
    CFT_SHOW_GUIDE.addField("<macro><S><F=N>");
  }
  
  public static final TableFormat CFT_SHOW_DIFF = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_DIFF.addField("<leftTitle><S><F=N>");
    CFT_SHOW_DIFF.addField("<leftValue><S><F=N>");
    CFT_SHOW_DIFF.addField("<rightTitle><S><F=N>");
    CFT_SHOW_DIFF.addField("<rightValue><S><F=N>");
  }
  
  public static final TableFormat CFT_EDIT_REPORT = new TableFormat(1, 1);
  static
  {
    CFT_EDIT_REPORT.addField("<template><S><F=N>");
    CFT_EDIT_REPORT.addField("<data><T><F=N>");
  }
  
  public static final TableFormat CFT_EDIT_WIDGET = new TableFormat(1, 1);
  static
  {
    CFT_EDIT_WIDGET.addField("<defaultContext><S><F=N>");
    CFT_EDIT_WIDGET.addField("<widgetContext><S><F=N>");
    CFT_EDIT_WIDGET.addField("<template><S><F=N>");
  }
  
  /**
   * The answer of editReport and editWidget: how the editor was closed and the template.
   */
  public static final TableFormat RFT_EDIT_TEMPLATE = new TableFormat(1, 1);
  static
  {
    RFT_EDIT_TEMPLATE.addField("<result><S>");
    RFT_EDIT_TEMPLATE.addField("<template><S><F=N>");
  }
  
  /**
   * Commands of these types wait for an answer when passed to send(); any other type, including
   * unknown ones, is sent without waiting.
   */
  private static final Set<String> ANSWERED_COMMANDS = new HashSet<String>(Arrays.asList(EditData.CMD_EDIT_DATA, Confirm.CMD_CONFIRM, EditProperties.CMD_EDIT_PROPERTIES,
      EditText.CMD_EDIT_TEXT, EditText.CMD_EDIT_CODE, SelectEntities.CMD_SELECT_ENTITIES, CMD_EDIT_REPORT, CMD_EDIT_WIDGET));
  
  /**
   * The action whose send() carries every command; ServerAction.init creates one processor for
   * each action.
   */
  private final ServerAction action;
  
  public ServerActionCommandProcessor(ServerAction action)
  {
    this.action = action;
  }
  
  /**
   * Whether the action waits for the answer to a command of this type.
   */
  public static boolean isAnswered(GenericActionCommand command)
  {
    // Matches the type string only: a GenericActionCommand of type CMD_EDIT_REPORT waits, while
    // one of type CMD_SHOW_MESSAGE does not.
    return ANSWERED_COMMANDS.contains(command.getType());
  }
  
  /**
   * Sends any command; the response is never null (it has no parameters when the caller gave none).
   */
  public GenericActionResponse send(GenericActionCommand command)
  {
    // The fallback covers both a command that needs no answer and a caller that gave none, so
    // callers can read getParameters() without checking the response for null.
    GenericActionResponse response = action.send(command, isAnswered(command));
    return response != null ? response : new GenericActionResponse(null, false, command.getRequestId());
  }
  
  /**
   * Always waits, whatever the command type; a null response, from a destroyed action or a missing
   * answer, becomes a null table.
   */
  private DataTable ask(GenericActionCommand command)
  {
    GenericActionResponse response = action.send(command, true);
    return response != null ? response.getParameters() : null;
  }
  
  /**
   * Never waits, and drops the null that send() returns for such commands.
   */
  private void tell(GenericActionCommand command)
  {
    action.send(command, false);
  }
  
  /**
   * Serves as the default window title; the action name is used when there is no description.
   */
  private String getActionDescription()
  {
    ActionDefinition def = action.getActionDefinition();
    return def.getDescription() != null ? def.getDescription() : def.getName();
  }
  
  // Data editing
  
  public DataTable editData(String title, DataTable data)
  {
    // Every editData overload passes on to the fifteen-argument form, with null or false for
    // whatever it omits, so changes to the command belong only in that form.
    return editData(null, null, false, title, data, false, false, null, null, null, null, null, null, null, null);
  }
  
  public DataTable editData(RequestIdentifier requestId, String title, DataTable data)
  {
    return editData(requestId, null, false, title, data, false, false, null, null, null, null, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, boolean useDockableFrame, boolean readOnly)
  {
    return editData(null, null, false, title, data, useDockableFrame, readOnly, null, null, null, null, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, String iconId, String helpId, String help)
  {
    return editData(null, null, false, title, data, false, false, iconId, helpId, help, null, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, boolean readOnly, String helpId, String help)
  {
    // Read-only viewing with help text, in a plain window and with no icon.
    return editData(null, null, false, title, data, false, readOnly, null, helpId, help, null, null, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, boolean useDockableFrame, boolean readOnly, String iconId, String helpId, String help, WindowLocation location)
  {
    return editData(null, null, false, title, data, useDockableFrame, readOnly, iconId, helpId, help, null, location, null, null, null);
  }
  
  public DataTable editData(String title, DataTable data, boolean useDockableFrame, boolean readOnly, String iconId, String helpId, String help, WindowLocation location,
      DashboardProperties dashboard)
  {
    return editData(null, null, false, title, data, useDockableFrame, readOnly, iconId, helpId, help, null, location, dashboard, null, null);
  }
  
  /**
   * Adds a default context, an expression and a period, with no dashboard.
   */
  public DataTable editData(String title, DataTable data, boolean useDockableFrame, boolean readOnly, String iconId, String helpId, String help, Context defaultContext,
      WindowLocation location, String expression, Long period)
  {
    return editData(null, null, false, title, data, useDockableFrame, readOnly, iconId, helpId, help, defaultContext, location, null, expression, period);
  }
  
  public DataTable editData(String title, DataTable data, boolean useDockableFrame, boolean readOnly, String iconId, String helpId, String help, Context defaultContext,
      WindowLocation location, DashboardProperties dashboard, String expression, Long period)
  {
    return editData(null, null, false, title, data, useDockableFrame, readOnly, iconId, helpId, help, defaultContext, location, dashboard, expression, period);
  }
  
  public DataTable editData(RequestIdentifier requestId, EditDataMerger merger, boolean batchEntry, String title, DataTable data, boolean useDockableFrame, boolean readOnly,
      String iconId, String helpId, String help, Context defaultContext, WindowLocation location, String expression, Long period)
  {
    return editData(requestId, merger, batchEntry, title, data, useDockableFrame, readOnly, iconId, helpId, help, defaultContext, location, null, expression, period);
  }
  
  /**
   * Shows data to be edited (or only viewed when readOnly) and returns the edited data; null when the
   * editor was cancelled. An answer prepared under requestId is combined with the data by the merger
   * (or taken as it is without one) and returned without asking.
   */
  public DataTable editData(RequestIdentifier requestId, EditDataMerger merger, boolean batchEntry, String title, DataTable data, boolean useDockableFrame, boolean readOnly,
      String iconId, String helpId, String help, Context defaultContext, WindowLocation location, DashboardProperties dashboard, String expression, Long period)
  {
    // The prepared answer is looked up here, ahead of send(), because only this method can apply
    // the merger to it. Without a requestId the input is never consulted, since send() also needs
    // an id for that lookup. Example: with requestId "params" and a table prepared under that key,
    // no dialog is shown at all.
    if (requestId != null)
    {
      DataTable preset = action.getInput().getPreparedData(requestId.toString());
      if (preset != null)
      {
        // The merger receives the preset first and the shown data second; without a merger the
        // preset is returned as it is and data is ignored.
        return merger != null ? merger.merge(preset, data) : preset;
      }
    }
    
    EditData command = new EditData(title, data, readOnly);
    command.setRequestId(requestId);
    command.setMerger(merger);
    command.setBatchEntry(batchEntry);
    command.setUseDockableFrame(useDockableFrame);
    command.setIconId(iconId);
    command.setHelpId(helpId);
    command.setHelp(help);
    // The default context goes to the caller as its path string.
    command.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);
    command.setLocation(location);
    command.setDashboard(dashboard);
    command.setExpression(expression);
    command.setPeriod(period);
    
    // The batchEntry passed in may still be switched on by ServerAction.send when the action runs
    // inside a batch.
    return ask(command);
  }
  
  // Questions and messages
  
  /**
   * A yes/no question; true for yes.
   */
  public boolean confirm(String message)
  {
    // YES_NO_OPTION with the action description as title; any result other than YES_OPTION, a
    // missing answer included, counts as no.
    int option = confirm(null, false, getActionDescription(), message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    return option == JOptionPane.YES_OPTION;
  }
  
  /**
   * Returns the option chosen (JOptionPane values); CLOSED_OPTION when the caller gave no answer.
   */
  public int confirm(RequestIdentifier requestId, boolean batchEntry, String title, String message, int optionType, int messageType)
  {
    // requestId may be null; send() then generates one, and no prepared answer can match it.
    Confirm command = new Confirm(title, message, optionType, messageType);
    command.setRequestId(requestId);
    command.setBatchEntry(batchEntry);
    
    DataTable answer = ask(command);
    
    // Every way of not answering (no table, no record or no option field) reads as the dialog
    // having been closed.
    if (answer == null || answer.getRecordCount() == 0 || !answer.getFormat().hasField(Confirm.RF_OPTION))
    {
      return JOptionPane.CLOSED_OPTION;
    }
    
    Integer option = answer.rec().getInt(Confirm.RF_OPTION);
    // A null option value also maps to CLOSED_OPTION, and the check keeps a null from being
    // unboxed.
    return option != null ? option : JOptionPane.CLOSED_OPTION;
  }
  
  public void showMessage(String message)
  {
    // Info level, with the action description as title.
    showMessage(getActionDescription(), message, EventLevel.INFO);
  }
  
  public void showMessage(String title, String message)
  {
    showMessage(title, message, EventLevel.INFO);
  }
  
  /**
   * The level is an event level (0 none to 4 error).
   */
  public void showMessage(String title, String message, int level)
  {
    // Values go in CFT_SHOW_MESSAGE order: the message, then the level.
    DataTable parameters = new SimpleDataTable(CFT_SHOW_MESSAGE, new Object[] { message, level });
    // A null request id lets ServerAction.send generate one; the message is sent without waiting.
    tell(new GenericActionCommand(CMD_SHOW_MESSAGE, title, parameters, null));
  }
  
  public void showError(Throwable ex)
  {
    // Uses toString() when the exception has no message, so the message text is never null.
    showError(Cres.get().getString("error"), EventLevel.ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
  }
  
  /**
   * The details of the command hold the stack trace of ex, if any.
   */
  public void showError(String title, int level, String message, Throwable ex)
  {
    // Renders the whole stack trace, its causes included, as text for the ex field; with a null ex
    // that field stays null.
    String details = null;
    if (ex != null)
    {
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      details = sw.toString();
    }
    // Values go in CFT_SHOW_ERROR order: level, message, details.
    DataTable parameters = new SimpleDataTable(CFT_SHOW_ERROR, new Object[] { level, message, details });
    tell(new GenericActionCommand(CMD_SHOW_ERROR, title, parameters, null));
  }
  
  // Properties
  
  /**
   * Like the form with a dashboard, returning only the code telling how the editor was closed.
   */
  public String editProperties(String title, boolean readOnly, boolean dynamic, boolean useDockableFrame, boolean singleWindowMode, String context, List<String> slaves,
      WindowLocation location, String propertiesGroup)
  {
    // The private form always returns a result object, so getCode() always has something to read.
    return editProperties(title, readOnly, dynamic, useDockableFrame, singleWindowMode, context, slaves, location, null, propertiesGroup).getCode();
  }
  
  /**
   * Like the form with a dashboard, returning only the code telling how the editor was closed.
   */
  public String editProperties(String title, boolean readOnly, boolean dynamic, boolean useDockableFrame, boolean singleWindowMode, String context, List<String> slaves,
      WindowLocation location, String[] properties)
  {
    return editProperties(title, readOnly, dynamic, useDockableFrame, singleWindowMode, context, slaves, location, null, properties).getCode();
  }
  
  /**
   * Edits a group of properties of the context (and of the slaves, the paths of other contexts).
   */
  public EditPropertiesResult editProperties(String title, boolean readOnly, boolean dynamic, boolean useDockableFrame, boolean singleWindowMode, String context, List<String> slaves,
      WindowLocation location, DashboardProperties dashboard, String propertiesGroup)
  {
    // Both public forms build the command differently (from a group name or from a property list)
    // and share the rest of the setup.
    EditProperties command = new EditProperties(title, context, propertiesGroup);
    return editProperties(command, readOnly, dynamic, useDockableFrame, singleWindowMode, slaves, location, dashboard);
  }
  
  /**
   * Edits the listed properties of the context (and of the slaves, the paths of other contexts).
   */
  public EditPropertiesResult editProperties(String title, boolean readOnly, boolean dynamic, boolean useDockableFrame, boolean singleWindowMode, String context, List<String> slaves,
      WindowLocation location, DashboardProperties dashboard, String[] properties)
  {
    // A null array is passed on as a null list.
    EditProperties command = new EditProperties(title, context, properties != null ? Arrays.asList(properties) : null);
    return editProperties(command, readOnly, dynamic, useDockableFrame, singleWindowMode, slaves, location, dashboard);
  }
  
  /**
   * Sets the window and mode flags on a command that is already built, sends it and decodes the
   * answer into a result code and the names of the changed properties.
   */
  private EditPropertiesResult editProperties(EditProperties command, boolean readOnly, boolean dynamic, boolean useDockableFrame, boolean singleWindowMode, List<String> slaves,
      WindowLocation location, DashboardProperties dashboard)
  {
    command.setReadOnly(readOnly);
    command.setDynamic(dynamic);
    command.setUseDockableFrame(useDockableFrame);
    command.setSingleWindowMode(singleWindowMode);
    command.setSlaves(slaves);
    command.setLocation(location);
    command.setDashboard(dashboard);
    
    // Blocks until the caller closes the editor; the answer carries a result code and may carry a
    // table of changed properties.
    DataTable answer = ask(command);
    
    // An answer with no usable result reads as RESPONSE_CLOSED.
    if (answer == null || answer.getRecordCount() == 0 || !answer.getFormat().hasField(EditProperties.RF_RESULT))
    {
      return new EditPropertiesResult(ActionUtils.RESPONSE_CLOSED);
    }
    
    List<String> changed = new LinkedList<String>();
    // The changed names are collected whatever the result code is; a record with a null property
    // name adds a null entry.
    if (answer.getFormat().hasField(EditProperties.RF_CHANGED_PROPERTIES))
    {
      DataTable changedTable = answer.rec().getDataTable(EditProperties.RF_CHANGED_PROPERTIES);
      if (changedTable != null)
      {
        for (DataRecord rec : changedTable)
        {
          changed.add(rec.getString(EditProperties.RF_CHANGED_PROPERTIES_PROPERTY));
        }
      }
    }
    
    String code = answer.rec().getString(EditProperties.RF_RESULT);
    // A null result field also reads as closed.
    return new EditPropertiesResult(code != null ? code : ActionUtils.RESPONSE_CLOSED, changed);
  }
  
  // Texts and templates
  
  /**
   * Returns the edited text, or null when the editor was closed without saving.
   */
  public String editText(String title, String text, String mode)
  {
    return editText(new EditText(title, text, mode));
  }
  
  /**
   * Like editText, in a code editor.
   */
  public String editCode(String title, String code, String mode)
  {
    // The same EditText class carries both commands; the CMD_EDIT_CODE type selects the code
    // editor.
    return editText(new EditText(EditText.CMD_EDIT_CODE, title, code, mode));
  }
  
  private String editText(EditText command)
  {
    DataTable answer = ask(command);
    // Any answer other than a saved one, no answer included, gives null; a saved answer whose text
    // is null also gives null.
    if (!isSaved(answer))
    {
      return null;
    }
    // Reads the text field of the first record of the saved answer.
    return answer.rec().getString(EditText.RF_TEXT);
  }
  
  /**
   * Opens the report template editor with the data to preview; returns the answer (result and
   * template), or null when there was none.
   */
  public DataTable editReport(String title, String template, DataTable data)
  {
    // Values follow CFT_EDIT_REPORT order, template then preview data; the raw answer is returned,
    // to be read with RFT_EDIT_TEMPLATE.
    DataTable parameters = new SimpleDataTable(CFT_EDIT_REPORT, new Object[] { template, data });
    return ask(new GenericActionCommand(CMD_EDIT_REPORT, title, parameters, null));
  }
  
  /**
   * Opens the widget editor; returns the edited template, or null when it was not saved.
   */
  public String editWidget(String title, String defaultContext, String widgetContext, String template)
  {
    // Values go in CFT_EDIT_WIDGET order, which is the order of the parameters.
    DataTable parameters = new SimpleDataTable(CFT_EDIT_WIDGET, new Object[] { defaultContext, widgetContext, template });
    DataTable answer = ask(new GenericActionCommand(CMD_EDIT_WIDGET, title, parameters, null));
    if (!isSaved(answer))
    {
      return null;
    }
    // Reads the template field of RFT_EDIT_TEMPLATE by its literal name.
    return answer.rec().getString("template");
  }
  
  /**
   * Shared by editText and editWidget; only the RESPONSE_SAVED code counts, so a table with no
   * result field or with any other code means not saved.
   */
  private static boolean isSaved(DataTable answer)
  {
    if (answer == null || answer.getRecordCount() == 0 || !answer.getFormat().hasField("result"))
    {
      return false;
    }
    return ActionUtils.RESPONSE_SAVED.equals(answer.rec().getString("result"));
  }
  
  // Windows
  
  public void browse(URI uri)
  {
    // uri must not be null; its string form is sent, with the action description as the window
    // title.
    DataTable parameters = new SimpleDataTable(CFT_BROWSE, new Object[] { uri.toString() });
    tell(new GenericActionCommand(CMD_BROWSE, getActionDescription(), parameters, null));
  }
  
  public void showGuide(String title, String invokerContext, String macroName)
  {
    // The invoker context and the macro name travel as strings in one record.
    DataTable parameters = new SimpleDataTable(CFT_SHOW_GUIDE, new Object[] { invokerContext, macroName });
    tell(new GenericActionCommand(CMD_SHOW_GUIDE, title, parameters, null));
  }
  
  public void showDiff(String title, String leftTitle, String leftValue, String rightTitle, String rightValue)
  {
    DataTable parameters = new SimpleDataTable(CFT_SHOW_DIFF, new Object[] { leftTitle, leftValue, rightTitle, rightValue });
    tell(new GenericActionCommand(CMD_SHOW_DIFF, title, parameters, null));
  }
  
  public void showEventLog(String title, EntityList eventList, boolean showRealtime, boolean showHistory, boolean preloadHistory, boolean showContextField, boolean showEventField,
      boolean showLevelField, boolean showAckField, Integer customListenerCode, WindowLocation location)
  {
    // This shorter form hides the reactivate field and uses no dashboard.
    showEventLog(title, eventList, showRealtime, showHistory, preloadHistory, showContextField, showEventField, showLevelField, showAckField, false, customListenerCode, location, null);
  }
  
  /**
   * Shows the events of the list (context and event name pairs, masks allowed).
   */
  public void showEventLog(String title, EntityList eventList, boolean showRealtime, boolean showHistory, boolean preloadHistory, boolean showContextField, boolean showEventField,
      boolean showLevelField, boolean showAckField, boolean showReactivateField, Integer customListenerCode, WindowLocation location, DashboardProperties dashboard)
  {
    // The command is created without a table and then filled in through its own parameters record,
    // so the ShowEventLog constructor has to provide that record.
    ShowEventLog command = new ShowEventLog(title, (DataTable) null);
    DataRecord rec = command.getParameters().rec();
    // The entity list is turned into a table; a null list leaves the field null.
    rec.setValue(ShowEventLog.CF_EVENT_LIST, eventListToTable(eventList));
    rec.setValue(ShowEventLog.CF_SHOW_REALTIME, showRealtime);
    rec.setValue(ShowEventLog.CF_SHOW_HISTORY, showHistory);
    rec.setValue(ShowEventLog.CF_PRELOAD_HISTORY, preloadHistory);
    rec.setValue(ShowEventLog.CF_SHOW_CONTEXT_FIELD, showContextField);
    rec.setValue(ShowEventLog.CF_SHOW_EVENT_FIELD, showEventField);
    rec.setValue(ShowEventLog.CF_SHOW_LEVEL_FIELD, showLevelField);
    rec.setValue(ShowEventLog.CF_SHOW_ACK_FIELD, showAckField);
    rec.setValue(ShowEventLog.CF_SHOW_REACTIVATE_FIELD, showReactivateField);
    rec.setValue(ShowEventLog.CF_CUSTOM_LISTENER_CODE, customListenerCode);
    // Location and dashboard are properties of the command, not fields of the parameters record.
    command.setLocation(location);
    command.setDashboard(dashboard);
    tell(command);
  }
  
  private static DataTable eventListToTable(EntityList eventList)
  {
    if (eventList == null)
    {
      return null;
    }
    // Each reference becomes one record holding the context, then the entity, added in the order
    // EntityList.FORMAT lays them out.
    DataTable table = new SimpleDataTable(EntityList.FORMAT);
    for (EntityReference ref : eventList)
    {
      table.addRecord().addString(ref.getContext()).addString(ref.getEntity());
    }
    return table;
  }
  
  public void showSystemTree(String title, Context root)
  {
    tell(new ShowSystemTree(title, root));
  }
  
  public void showSystemTree(String title, String[] roots)
  {
    tell(new ShowSystemTree(title, roots));
  }
  
  public void launchWidget(String title, String widgetContext, String defaultContext, String template, WindowLocation location)
  {
    launchWidget(title, widgetContext, defaultContext, template, location, null, null);
  }
  
  public void launchWidget(String title, String widgetContext, String defaultContext, String template, WindowLocation location, DashboardProperties dashboard, DataTable input)
  {
    // Template, location, dashboard and input are optional; the shorter overload passes null for
    // the last two.
    LaunchWidget command = new LaunchWidget(title, widgetContext, defaultContext);
    command.setTemplate(template);
    command.setLocation(location);
    command.setDashboard(dashboard);
    command.setInput(input);
    tell(command);
  }
  
  public void showReport(String title, byte[] reportData, WindowLocation location)
  {
    showReport(title, reportData, location, null);
  }
  
  public void showReport(String title, byte[] reportData, WindowLocation location, DashboardProperties dashboard)
  {
    tell(new ShowReport(title, reportData, location, dashboard));
  }
  
  public void activateDashboard(String name)
  {
    tell(new ActivateDashboard(name));
  }
  
  // Selection of contexts and entities
  
  /**
   * Lets the user pick entities in a tree of contexts of the given types (all when null), opened at
   * the expanded context. Returns the references picked; empty when none were.
   */
  public List<Reference> selectEntities(RequestIdentifier requestId, String title, List<String> types, String root, String defaultContext, String expanded, boolean showContexts,
      boolean showVariables, boolean showFunctions, boolean showEvents, boolean showFields, boolean allowMasks, boolean singleSelection)
  {
    SelectEntities command = new SelectEntities(title, types, root, defaultContext, expanded, showContexts, showVariables, showFunctions, showEvents, showFields, allowMasks,
        singleSelection);
    // With a request id, the selection can be prepared in the action input; send() then returns
    // that table without asking, and it is read the same way.
    command.setRequestId(requestId);
    
    // Blocks until the user selects; each record of the answer holds one picked reference.
    DataTable answer = ask(command);
    
    List<Reference> res = new LinkedList<Reference>();
    // An answer without the reference field gives an empty list rather than null, and records with
    // a null reference are skipped.
    if (answer != null && answer.getFormat().hasField(SelectEntities.RF_REFERENCE))
    {
      for (DataRecord rec : answer)
      {
        String reference = rec.getString(SelectEntities.RF_REFERENCE);
        if (reference != null)
        {
          // Each reference string becomes a Reference; the selectContext and fetch methods use
          // only its context part.
          res.add(new Reference(reference));
        }
      }
    }
    return res;
  }
  
  /**
   * Lets the user pick one context of the class; returns its path, or null when none was picked.
   */
  public String selectContext(String title, Class contextClass, String defaultContext, String expanded)
  {
    // A null class means no type filter; otherwise the one type mapped from the class is used.
    List<String> types = contextClass != null ? Collections.singletonList(ContextUtils.getTypeForClass(contextClass)) : null;
    // Shows contexts only, with no variables, functions, events, fields or masks, and allows a
    // single selection; only the first reference returned is used.
    List<Reference> refs = selectEntities(null, title, types, null, defaultContext, expanded, true, false, false, false, false, false, true);
    return refs.isEmpty() ? null : refs.get(0).getContext();
  }
  
  /**
   * The context dropped on the defining context to start the action, if it was started so.
   */
  public ServerContext getDnDSourceContext(ServerActionInput parameters, CallerController caller)
  {
    // Only the first dropped path is used.
    List<String> paths = ActionUtils.getDndSourcePaths(parameters != null ? parameters.getData() : null);
    return paths.isEmpty() ? null : resolve(paths.get(0), caller);
  }
  
  public ServerContext fetchDnDSourceContext(String title, ActionDefinition def, ServerActionInput parameters, CallerController caller)
  {
    return fetchDnDSourceContext(title, def, parameters, caller, null);
  }
  
  /**
   * The dropped context, or else one the user picks among the contexts of the types the action
   * accepts (the tree opened at expanded); null when none was picked.
   */
  public ServerContext fetchDnDSourceContext(String title, ActionDefinition def, ServerActionInput parameters, CallerController caller, String expanded)
  {
    // A dropped context wins; the user is asked only when nothing was dropped.
    ServerContext context = getDnDSourceContext(parameters, caller);
    if (context != null)
    {
      return context;
    }
    
    // The tree is limited to the types the action accepts, or shows all types when it declares
    // none.
    List<Reference> refs = selectEntities(null, title, acceptedTypes(def), null, null, expanded, true, false, false, false, false, false, true);
    return refs.isEmpty() ? null : resolve(refs.get(0).getContext(), caller);
  }
  
  public List<ServerContext> fetchDnDSourceContexts(String title, ActionDefinition def, ServerActionInput parameters, CallerController caller)
  {
    return fetchDnDSourceContexts(title, def, parameters, caller, null);
  }
  
  /**
   * The dropped contexts, or else those the user picks among the contexts of the types the action
   * accepts; empty when none were.
   */
  public List<ServerContext> fetchDnDSourceContexts(String title, ActionDefinition def, ServerActionInput parameters, CallerController caller, String expanded)
  {
    List<String> paths = ActionUtils.getDndSourcePaths(parameters != null ? parameters.getData() : null);
    
    // The user is asked only when nothing was dropped, this time with multiple selection allowed
    // (the last argument is false).
    if (paths.isEmpty())
    {
      for (Reference ref : selectEntities(null, title, acceptedTypes(def), null, null, expanded, true, false, false, false, false, false, false))
      {
        // Only the context part of each picked reference is kept.
        paths.add(ref.getContext());
      }
    }
    
    // Dropped and picked paths are resolved the same way, after all of them have been collected.
    List<ServerContext> res = new LinkedList<ServerContext>();
    for (String path : paths)
    {
      // Paths that resolve to nothing for this caller are left out, so the result may be shorter
      // than the selection.
      ServerContext context = resolve(path, caller);
      if (context != null)
      {
        res.add(context);
      }
    }
    return res;
  }
  
  private static List<String> acceptedTypes(ActionDefinition def)
  {
    // Null when there is no definition or it declares no types, which selectEntities takes to mean
    // all types.
    return def != null && def.getAcceptedContextTypes() != null ? Arrays.asList(def.getAcceptedContextTypes()) : null;
  }
  
  private ServerContext resolve(String path, CallerController caller)
  {
    // A null path gives null without reaching the context manager.
    if (path == null)
    {
      return null;
    }
    // Looked up in the context manager of the action's defining context, on behalf of the given
    // caller.
    ContextManager contextManager = action.getDefiningContext().getContextManager();
    return (ServerContext) contextManager.get(path, caller);
  }
}
