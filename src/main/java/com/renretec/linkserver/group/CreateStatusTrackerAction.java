/*
 * Creates a tracker that aggregates a value over every member of a group. execute asks the user to
 * edit a one-record form holding an expression and an initial value. It wraps both in an
 * aggregate(...) call over the group's children, creates the tracker for the calling user through
 * TrackerManager, and shows a notification naming the new tracker.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.tracker.Tracker;
import com.renretec.linkserver.tracker.TrackerContext;
import com.renretec.linkserver.tracker.TrackerManager;

import java.text.MessageFormat;

public class CreateStatusTrackerAction extends ServerAction
{
  private static final String FIELD_EXPRESSION = "expression";
  private static final String FIELD_INITIAL_VALUE = "initialValue";

  /**
   * Describes the single record the dialog edits; fields get defaults through <A=...> and labels
   * through <D=...>.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The default adds 1 to the previous result for each member whose connectionStatus is 1, so
    // with initial value 0 the default counts members with status 1.
    String contextExpression = "{env/previous} + ({.:status$connectionStatus} == 1 ? 1 : 0)";
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><A=" + contextExpression + "><D=" + Cres.get().getString("expression") + "><E=" + FIELD_EXPRESSION + ">");
    
    String initialValue = "0";
    FORMAT.addField("<" + FIELD_INITIAL_VALUE + "><S><A=" + initialValue + "><D=" + Lsres.get().getString("grpInitialValue") + ">");    
  }

  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    final DefaultGroupContext defaultGroupContext = (DefaultGroupContext)getDefiningContext();
    // A null result ends the action without creating anything.
    DataTable data = getProcessor().editData(Lsres.get().getString("grpGroupStatus"), new DataTable(FORMAT, true), false, 
        "ls_conref_group_a_create_status_tracker", Lsres.get().getString("grpGroupStatusHelp"));
    
    if (data == null) 
      return null;
    
    // With default inputs the result is aggregate("<createName(groupPath, "*")>", "{env/previous}
    // + ({.:status$connectionStatus} == 1 ? 1 : 0)", 0). The initial value is inserted without
    // quotes.
    String expression = "aggregate(\"" + ContextUtils.createName(defaultGroupContext.getPath(), "*") + "\", \"" +
        data.rec().getString(FIELD_EXPRESSION) + "\", " + data.rec().getString(FIELD_INITIAL_VALUE) + ")";
    
    // Don't allow the name to be too long
    String name = StringUtils.truncate(defaultGroupContext.getName() + "Status", 50);
    // The description is capped at 100 characters, in the same way as the 50-character name above.
    String description = StringUtils.truncate(Lsres.get().getString("grpGroupStatus") + ": " + defaultGroupContext.toString(), 100);
    
    Tracker tracker = new Tracker(name, description, expression);
    // The tracker belongs to the user who ran the action.
    TrackerContext tc = TrackerManager.create(getCallerController().getUsername(), tracker);
    
    getProcessor().showMessage(Cres.get().getString("notification"), MessageFormat.format(Lsres.get().getString("ecCreatedNew"), tc.getObjectName()) + tc.toString());
    
    return null;
  }

}
