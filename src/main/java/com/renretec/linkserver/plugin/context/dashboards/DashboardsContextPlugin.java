/*
 * Hooks dashboards into the server at three points: initialize adds a default permission on the
 * dashboards path with "%" for the user name, install(ServerContext) gives each user context a
 * builder that creates and removes that user's DashboardsContext, and install(ContextManager)
 * creates the dashboards aggregation contexts under the root and makes them visible. The plugin
 * name and permission description come from Cres, the group label from Lsres. Each override calls
 * its superclass method, first in initialize and last in both install methods.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Adds a dashboards container to every user and the root aggregation context of dashboards.
 */
public class DashboardsContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.dashboards";
  
  public DashboardsContextPlugin()
  {
    super(Cres.get().getString("dashboards"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.dashboardsContextPath("%"), Cres.get().getString("dashboards"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; others pass straight to super.install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.dashboardsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // Built from the user's caller controller rather than from the user context itself; the
          // child exists before it is made visible.
          uc.addChild(new DashboardsContext(uc.getCallerController()));
          uc.addVisibleChild(ContextUtils.dashboardsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Undoes buildImpl in reverse: the visible entry goes first, then the child.
          uc.removeVisibleChild(ContextUtils.DASHBOARDS_CONTEXT_NAME, false);
          uc.removeChild(ContextUtils.DASHBOARDS_CONTEXT_NAME);
        }
      });
    }
    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // The aggregation contexts are created before their name is made visible on the root; the cast
    // assumes the root is a RootContext.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), ContextUtils.DASHBOARDS_CONTEXT_NAME, Cres.get().getString("dashboards"), 150, "st_dashboards", "ls_dashboards", Lsres.get().getString("dbDashboardGroups"), true);
    ((RootContext) cm.getRoot()).addVisibleChild(ContextUtils.DASHBOARDS_CONTEXT_NAME);
    super.install(cm);
  }
}
