/*
 * Turns viewer-supplied parameters into a read-only EditData command shown in a dockable frame.
 * Its data comes from evaluating the command's expression against the default context, and any
 * failure yields null, meaning the command cannot be shown.
 */
package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;

import org.apache.log4j.Logger;

public class EditDataWrapper extends ActionCommandWrapper<EditData> {
  /**
   * Copy of the EditData parameter format without the fields prepareCommand sets itself, so the
   * viewer edits only the rest.
   */
  public static final TableFormat FORMAT = EditData.CFT_EDIT_DATA.clone();

  static {
    FORMAT.removeField("data");
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("readOnly");
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("location");
  }

  public EditDataWrapper() {
    super(FORMAT);
  }

  @Override
  public EditData prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller) {
    EditData cmd = new EditData(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setReadOnly(true);
    cmd.setLocation(location);
    cmd.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);

    // The expression is read from the parameters table and evaluated under the given caller. The
    // default context may be null.
    Evaluator evaluator = new Evaluator(Server.getContextManager(), defaultContext, null, caller);
    try {
      cmd.setData(evaluator.evaluateToDataTable(new Expression(cmd.getExpression())));
    } catch (Exception ex) {
      Logger.getLogger("ag.dashboards").warn("Error evaluating edit data expression: " + ex.getMessage(), ex);
      // An evaluation error is logged and reported as null rather than as a command with empty
      // data.
      return null;
    }
    return cmd;
  }
}
