/*
 * Dashboard element, titled with the common "groups" string, whose action shows the system tree
 * rooted at the IP SLA plugin's context for the requesting user.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;

public class TestsGroupsTree extends DashboardElementBuilder
{
  public TestsGroupsTree()
  {
    super(Cres.get().getString("groups"));
  }
  
  protected GenericActionCommand buildActionCommand(final String user)
  {
    // The root context is resolved for this user through the server's context manager, passing the
    // current caller controller.
    ShowSystemTree groups = new ShowSystemTree(getTitle(), Server.getContextManager().get(
        IpSlaContextPlugin.contextPath(user), Server.getCallerController()));
    groups.setRelatedActions(false);
    return groups;
  }
}
