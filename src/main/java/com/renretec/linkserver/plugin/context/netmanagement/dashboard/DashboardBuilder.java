/*
 * Provides the shared base for the network-management dashboard builders, plus two reusable
 * dashboard elements: an alert event log and a device-group system tree. Subclasses pass their
 * context pattern, name and descriptions to the constructor. The nested element builders turn a
 * username into an action command, which the dashboard element framework then places on a
 * dashboard.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;

public abstract class DashboardBuilder extends DefaultResourceBuilder {

  public DashboardBuilder(String contextPattern, String name, String typeDescription, String description) {
    // Every subclass gets the same first argument 1, the same localized string looked up under one
    // key, and true, so only the pattern, name and the two descriptions can differ.
    super(1, contextPattern, name, typeDescription, Cres.get().getString("rcNM"), description, true);
  }

  public static class AlertsLog extends DashboardElementBuilder {

    public AlertsLog() {
      super(Cres.get().getString("alerts"));
    }

    @Override
    protected GenericActionCommand buildActionCommand(String username) {
      // The event filter context name is derived from the username, so each user's log reads that
      // user's own alerts filter.
      ShowEventLog alerts = new ShowEventLog(getTitle(), ContextUtils.eventFilterContextName(username, "alerts"), false, true, true);
      return alerts;
    }
  }

  public static class DeviceGroupsTree extends DashboardElementBuilder {

    public DeviceGroupsTree() {
      super(Cres.get().getString("groups"));
    }

    @Override
    protected GenericActionCommand buildActionCommand(String username) {
      // The tree is rooted at the user's device-groups context, looked up through the server
      // context manager with the caller controller.
      ShowSystemTree t = new ShowSystemTree(getTitle(), Server.getContextManager().get(ContextUtils.devGroupsContextName(username), Server.getCallerController()));
      t.setRelatedActions(false);
      return t;
    }
  }

}
