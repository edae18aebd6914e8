/*
 * Builds an EditProperties command from viewer parameters, forcing dockable, dynamic and
 * asynchronous display. The default context and caller are not used.
 */
package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

public class EditPropertiesWrapper extends ActionCommandWrapper<EditProperties> {
  /**
   * The fields that prepareCommand sets, plus the slaves list, are dropped from this
   * viewer-editable copy of the format.
   */
  public static final TableFormat FORMAT = EditProperties.CFT_EDIT_PROPERTIES.clone();

  static {
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("dynamic");
    FORMAT.removeField("async");
    FORMAT.removeField("slaves");
    FORMAT.removeField("location");
  }

  public EditPropertiesWrapper() {
    super(FORMAT);
  }

  @Override
  public EditProperties prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller) {
    // There is no failure path here, so unlike the edit data and widget wrappers this never
    // returns null.
    EditProperties cmd = new EditProperties(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setLocation(location);
    cmd.setDynamic(true);
    cmd.setAsync(true);
    return cmd;
  }
}
