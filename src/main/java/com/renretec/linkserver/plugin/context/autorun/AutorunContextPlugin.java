/*
 * Hooks autorun actions into the server at three points: initialize adds a default permission on
 * the autorun actions path, install(ServerContext) gives each user context a builder that creates
 * and removes that user's AutorunActionsContext, and install(ContextManager) creates the autorun
 * aggregation contexts under the root and makes them visible there. The permission and the builder
 * both use the path with "%" in place of a user name, while buildImpl uses the real name. Each
 * override calls its superclass method, first in initialize and last in both install methods.
 */
package com.renretec.linkserver.plugin.context.autorun;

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
 * Adds an autorun actions container to every user and the root aggregation context of autorun actions.
 */
public class AutorunContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.autorun";
  
  public AutorunContextPlugin()
  {
    super(Lsres.get().getString("autorunAutorun"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.autorunActionsContextPath("%"), Lsres.get().getString("autorunAutorun"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; every other context goes straight to super.install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.autorunActionsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // The child is added before it is made visible, and dismantleImpl undoes the two steps
          // in the reverse order.
          uc.addChild(new AutorunActionsContext());
          uc.addVisibleChild(ContextUtils.autorunActionsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          uc.removeVisibleChild(ContextUtils.AUTORUN_CONTEXT_NAME, false);
          uc.removeChild(ContextUtils.AUTORUN_CONTEXT_NAME);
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
    ServerContextUtils.createAggregationContexts(cm.getRoot(), ContextUtils.AUTORUN_CONTEXT_NAME, Lsres.get().getString("autorunAutorun"), 160, "st_autorun", "ls_autorun", Lsres.get().getString("autorunGroups"), true);
    ((RootContext) cm.getRoot()).addVisibleChild(ContextUtils.AUTORUN_CONTEXT_NAME);
    super.install(cm);
  }
}
