/*
 * Wraps ShowSystemTree so a dashboard viewer configures a tree with exactly one required root. The
 * command is built from the parameters and the given location, and null is never returned.
 */
package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

public class ShowSystemTreeWrapper extends ActionCommandWrapper<ShowSystemTree> {
  public static final TableFormat FORMAT = ShowSystemTree.CFT_SHOW_SYSTEM_TREE.clone();

  static {
    // Requiring root and dropping the roots list leaves a single mandatory root as the only way to
    // choose what the tree shows.
    FORMAT.getField("root").setNullable(false);
    FORMAT.removeField("roots");
    FORMAT.removeField("location");
  }

  public ShowSystemTreeWrapper() {
    super(FORMAT);
  }

  @Override
  public ShowSystemTree prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller) {
    ShowSystemTree cmd = new ShowSystemTree(title, parameters);
    cmd.setLocation(location);
    return cmd;
  }
}
