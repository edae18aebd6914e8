/*
 * Defines a server action that opens a property editor on one context. The context is either given
 * directly or found by path, and the editor shows either a named variable group or an explicit
 * list of variables. The definition holds the settings, and the nested EditPropertiesActionImpl
 * reads them back through getActionDefinition when run, resolves the target and asks the processor
 * to show the editor. When the action runs inside a batch made only of EditPropertiesAction
 * entries, it marks them all performed and opens one editor that also lists the other entries'
 * targets. getExecutionGroup puts writable, groupable instances with the same name into one group.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.BatchContext;
import com.renretec.aggregate.common.action.BatchEntry;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionContext;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;

public class EditPropertiesAction extends ServerActionDefinition {

  public static final String NAME = "EditPropertiesAction";

  private boolean useDockableFrame;
  private String header;

  /**
   * Each constructor sets either context or contextPath; a non-null context wins in
   * getTargetContext.
   */
  private Context context;
  private String contextPath;

  private String propertiesGroup;
  /**
   * When properties is non-null, it takes precedence over propertiesGroup in both haveProperties
   * and execute.
   */
  private String[] properties;

  private boolean readOnly;
  private boolean dynamic;
  private boolean singleWindowMode = true;

  private String noPropertiesMessage;

  private boolean enableGrouping = true;

  public EditPropertiesAction(String name, String header, String description, Context context, String propertiesGroup) {
    super(name, EditPropertiesActionImpl.class);

    setDescription(description);
    this.header = header;
    this.context = context;
    this.propertiesGroup = propertiesGroup;

    // Each constructor turns the dockable frame off, which unregisters the 'location' command.
    setUseDockableFrame(false);
  }

  public EditPropertiesAction(String name, String header, String description, Context context, List<String> properties) {
    super(name, EditPropertiesActionImpl.class);

    setDescription(description);
    this.header = header;
    this.context = context;
    // The list is turned into an array here; a null list throws NullPointerException.
    this.properties = properties.toArray(new String[0]);

    setUseDockableFrame(false);

  }

  public EditPropertiesAction(String name, String header, String description, String contextPath, String propertiesGroup) {
    super(name, EditPropertiesActionImpl.class);

    setDescription(description);
    this.header = header;
    this.contextPath = contextPath;
    this.propertiesGroup = propertiesGroup;

    setUseDockableFrame(false);
  }

  public EditPropertiesAction(String name, String header, String description, String contextPath, List<String> properties) {
    super(name, EditPropertiesActionImpl.class);

    setDescription(description);
    this.header = header;
    this.contextPath = contextPath;
    this.properties = properties.toArray(new String[0]);

    setUseDockableFrame(false);
  }

  public static class EditPropertiesActionImpl extends ServerAction {

    protected CallerController callerController;

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      EditPropertiesAction def = (EditPropertiesAction) getActionDefinition();

      DataTable locationData = getParameter(parameters, "location");
      // Location and dashboard parameters are optional; a missing one is passed to the editor as
      // null.
      WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;

      DataTable dashboardData = getParameter(parameters, "dashboard");
      DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : null;

      // With force true, a target that cannot be resolved throws ContextException instead of
      // returning null.
      Context con = def.getTargetContext(getCallerController(), true);

      if (con == null) {
        return null;
      }

      List<String> slaves = null;
      List<Context> slaveContexts = null;

      BatchContext batchContext = getActionContext().getBatchContext();

      // Batch merging happens only if every entry's definition is an EditPropertiesAction; one
      // other action type anywhere leaves the batch untouched, and this call edits its own target
      // alone.
      if (batchContext != null) {
        boolean isAllActionsSame = true;
        List<BatchEntry> entries = batchContext.getEntries();
        for (BatchEntry entry : entries) {
          if (!(entry.getActionContext().getActionDefinition() instanceof EditPropertiesAction)) {
            isAllActionsSame = false;
            break;
          }
        }
        if (isAllActionsSame) {
          slaveContexts = new LinkedList<Context>();
          slaves = new LinkedList<String>();
          for (BatchEntry entry : entries) {
            EditPropertiesAction ep = (EditPropertiesAction) entry.getActionContext().getActionDefinition();

            // Each entry is marked performed before its target is resolved, so it is marked even
            // if its target turns out null or equal to this one.
            batchContext.markAsPerfomed(entry);

            ServerActionContext actionContext = (ServerActionContext) entry.getActionContext();

            // Targets are resolved without force, so an unreachable one is skipped rather than
            // failing the batch; a target equal to the primary one is skipped so it is not listed
            // twice.
            Context slave = ep.getTargetContext(actionContext.getCallerController(), false);

            if (slave != null && !Util.equals(slave, def.getTargetContext(getCallerController(), false))) {
              slaveContexts.add(slave);
              slaves.add(slave.getPath());
            }

          }

        }
      }

      // The check runs only when a message was configured; without one, the editor opens even if
      // the context has none of the requested properties.
      if (def.noPropertiesMessage != null && !haveProperties(con)) {
        getProcessor().showMessage(Lsres.get().getString("acNoAvailProps"), def.noPropertiesMessage);
        return null;
      }

      // The title is the header, ' - ', the context's detailed string and, when the batch
      // qualified, ', ' followed by the printed slave contexts.
      String fullHeader = def.header + " - " + con.toDetailedString() + (slaveContexts != null ? ", " + StringUtils.print(slaveContexts) : "");

      if (def.properties != null)
        return getProcessor().editProperties(fullHeader, def.readOnly, def.dynamic, def.useDockableFrame, def.singleWindowMode, con.getPath(), slaves, location, dashboard, def.properties);
      else
        return getProcessor().editProperties(fullHeader, def.readOnly, def.dynamic, def.useDockableFrame, def.singleWindowMode, con.getPath(), slaves, location, dashboard, def.propertiesGroup);
    }

    /**
     * With an explicit list, one defined variable is enough to return true; with a group, the
     * lookup for the caller must return at least one definition.
     */
    private boolean haveProperties(Context con) {
      EditPropertiesAction def = (EditPropertiesAction) getActionDefinition();

      if (def.properties != null) {
        for (String property : def.properties) {
          if (con.getVariableDefinition(property) != null) {
            return true;
          }
        }
        return false;
      } else {
        return con.getVariableDefinitions(getCallerController(), def.propertiesGroup).size() > 0;
      }
    }
  }

  private Context getTargetContext(CallerController caller, boolean force) throws ContextException {
    // A given Context is used directly; otherwise contextPath is looked up again on every call
    // with the given caller.
    Context con = context != null ? context : Server.getContextManager().get(contextPath, caller);

    if (con == null && force) {
      throw new ContextException(Cres.get().getString("conNotAvail") + contextPath);
    }

    return con;
  }

  public void setUseDockableFrame(boolean useDockableFrame) {
    this.useDockableFrame = useDockableFrame;

    // Enabling registers 'location' and 'dashboard' commands with default values; disabling
    // unregisters only 'location'.
    if (useDockableFrame) {
      registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
      registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"), new DashboardProperties().toDataTable()));
    } else {
      unregisterCommand("location");
    }
  }

  public void setSubHeading(String subHeading) {
    this.header = subHeading;
  }

  public void setPropertiesGroup(String propertiesGroup) {
    this.propertiesGroup = propertiesGroup;
  }

  /**
   * A non-null properties array is what selects list mode over group mode in execute and
   * haveProperties.
   */
  public void setProperties(String[] properties) {
    if (properties == null)
      throw new IllegalArgumentException("Properties arg is null");
    this.properties = properties;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setSingleWindowMode(boolean singleWindowMode) {
    this.singleWindowMode = singleWindowMode;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  public void setNoPropertiesMessage(String noPropertiesMessage) {
    this.noPropertiesMessage = noPropertiesMessage;
  }

  public void setEnableGrouping(boolean enableGrouping) {
    this.enableGrouping = enableGrouping;
  }

  @Override
  public GroupIdentifier getExecutionGroup() {
    // Example: a writable instance named 'edit' with grouping on returns group
    // 'EditPropertiesAction/edit', shared by every such instance with that name; read-only or
    // ungrouped instances use the inherited group.
    if (!readOnly && enableGrouping) {
      return new GroupIdentifier(NAME + "/" + getName());
    } else {
      return super.getExecutionGroup();
    }
  }

}
