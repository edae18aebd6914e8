/*
 * Wraps ShowEventLog so the viewer can edit every event log parameter except location.
 * prepareCommand builds the command from those parameters and the given location, ignoring the
 * default context and caller.
 */
package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.filter.EventFilterContext;

public class ShowEventLogWrapper extends ActionCommandWrapper<ShowEventLog> {
  public static final TableFormat FORMAT = ShowEventLog.CFT_SHOW_EVENT_LOG.clone();

  static {
    FORMAT.removeField("location");
    // The event filter editor is masked to event filter contexts, so the viewer chooses among
    // those contexts.
    FORMAT.getField("eventFilter").setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(EventFilterContext.class));
  }

  public ShowEventLogWrapper() {
    super(FORMAT);
  }

  @Override
  public ShowEventLog prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller) {
    ShowEventLog cmd = new ShowEventLog(title, parameters);
    cmd.setLocation(location);
    return cmd;
  }
}
