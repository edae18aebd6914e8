/*
 * Builds a read-only edit-data command shown in a dockable frame. Its table is computed when the
 * command is prepared, by evaluating the command's expression against the default context for the
 * caller.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;

public class EditDataWrapper extends ActionCommandWrapper<EditData>
{
  /**
   * Cloned so removing fields does not alter EditData's own format.
   */
  public static final TableFormat FORMAT = EditData.CFT_EDIT_DATA.clone();
  
  static
  {
    // Every removed field is set in prepareCommand instead of coming from user parameters.
    FORMAT.removeField("data");
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("readOnly");
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
  }
  
  public EditDataWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public EditData prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput) throws ContextException
  {
    EditData cmd = new EditData(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setReadOnly(true);
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    // The command stores the context path, not the context; with no default context the path stays
    // null.
    cmd.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);
    Evaluator evaluator = new Evaluator(Server.getContextManager(), defaultContext, null, caller);
    try
    {
      // The expression comes from the parameters given to the constructor, so this must run after
      // the command is built.
      cmd.setData(evaluator.evaluateToDataTable(new Expression(cmd.getExpression())));
    }
    catch (Exception ex)
    {
      // Any evaluation failure becomes a ContextException with the same message, the only checked
      // exception this method declares.
      throw new ContextException(ex.getMessage(), ex);
    }
    return cmd;
  }
}
