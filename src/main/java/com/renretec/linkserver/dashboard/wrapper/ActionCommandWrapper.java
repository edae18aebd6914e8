package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

import java.util.Hashtable;
import java.util.Map;

/**
 * Turns a stored dashboard command definition into a ready command. One shared instance serves
 * each type, so implementations must keep no per-call state.
 */
public abstract class ActionCommandWrapper<T extends GenericActionCommand> {
  /**
   * Keyed by command type name. getWrapper returns null for any type not registered in the static
   * block below.
   */
  private static Map<String, ActionCommandWrapper> WRAPPERS = new Hashtable<>();

  /**
   * Parameters the viewer may edit. Subclasses remove the fields they fill in themselves in
   * prepareCommand.
   */
  private final TableFormat format;

  static {
    WRAPPERS.put("launchWidget", new LaunchWidgetWrapper());
    WRAPPERS.put("showEventLog", new ShowEventLogWrapper());
    WRAPPERS.put("showSystemTree", new ShowSystemTreeWrapper());
    WRAPPERS.put("editData", new EditDataWrapper());
    WRAPPERS.put("editProperties", new EditPropertiesWrapper());
  }

  public static ActionCommandWrapper getWrapper(String type) {
    return WRAPPERS.get(type);
  }

  public ActionCommandWrapper(TableFormat format) {
    this.format = format;
  }

  /**
   * @param title          Command title
   * @param location       Command window/dockable location
   * @param parameters     Command parameters that can be edited by the viewer
   * @param defaultContext Default context. Can be null.
   * @param caller         Caller under which the command will be prepared. Use to evaluate parameter expressions.
   * @return A properly prepared command; or null if for some reason the command can't be shown.
   */
  public abstract T prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller);

  public TableFormat getFormat() {
    return format;
  }
}
