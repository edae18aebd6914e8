/*
 * Hooks common data into the server: initialize adds a default permission on the common data path
 * with "%" for the user name, install(ServerContext) gives each user context a builder that
 * creates and removes that user's CommonDataContext, and install(ContextManager) adds one
 * CommonDataContext to the root and makes it visible. Unlike the autorun and dashboards plugins,
 * the root gets a single plain child rather than aggregation contexts.
 */
package com.renretec.linkserver.plugin.context.cdata;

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
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Adds a common data container to every user and the global one of the server to the root.
 */
public class CommonDataContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.cdata";
  
  public CommonDataContextPlugin()
  {
    super(Lsres.get().getString("cdataCommonData"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.commonDataContextPath("%"), Lsres.get().getString("cdataCommonData"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Other context types get no builder and pass straight to super.install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.commonDataContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // The owning user context goes to the constructor here, while the root's instance is
          // built with null.
          uc.addChild(new CommonDataContext(uc));
          uc.addVisibleChild(ContextUtils.commonDataContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Reverses buildImpl: the visible entry is removed first, then the child.
          uc.removeVisibleChild(ContextUtils.COMMON_DATA_CONTEXT_NAME, false);
          uc.removeChild(ContextUtils.COMMON_DATA_CONTEXT_NAME);
        }
      });
    }
    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // the server's global common tables (CommonDataUtils looks a table up in every ancestor's "common" child)
    cm.getRoot().addChild(new CommonDataContext(null));
    ((RootContext) cm.getRoot()).addVisibleChild(ContextUtils.COMMON_DATA_CONTEXT_NAME);
    // Runs only after the root's common child exists and is visible.
    super.install(cm);
  }
}
