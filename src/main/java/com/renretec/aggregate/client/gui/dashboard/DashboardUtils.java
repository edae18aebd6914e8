/*
 * Builds and reads one-record tables that carry a dashboard window path as the single string field
 * "windowPath".
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class DashboardUtils {

  private static final String FIELD_WINDOW_PATH = "windowPath";

  public static TableFormat OPEN_DASHBOARD_INPUT_FORMAT = new TableFormat(1, 1, "<windowPath><S>");

  public static DataTable createOpenDashboardInput(WindowPath windowPath) {
    return new DataTable(OPEN_DASHBOARD_INPUT_FORMAT, new Object[] {windowPath.getPath()});
  }


  /**
   * Returns null when the table is null, has no records, or lacks the field. Otherwise it builds a
   * path from the field of rec().
   */
  public static WindowPath getWindowPath(DataTable openDashboardInput) {
    return openDashboardInput != null && openDashboardInput.getRecordCount() >= 1 && openDashboardInput.getFormat().hasField(FIELD_WINDOW_PATH) ?
        new WindowPath(openDashboardInput.rec().getString(FIELD_WINDOW_PATH)) : null;
  }
}
