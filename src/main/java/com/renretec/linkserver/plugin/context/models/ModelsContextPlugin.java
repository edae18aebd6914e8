/*
 * Connects models to the server in three steps. initialize registers a default permission on the
 * models path pattern. install(ServerContext) gives each user context a builder that adds or
 * removes that user's models container. install(ContextManager) creates the root aggregation
 * contexts for models and makes them visible. Each override calls its superclass method as well.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.Cres;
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
 * Adds a models container to every user and the root aggregation context of models.
 */
public class ModelsContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  /**
   * The plugin identifier, which is the same as the package name.
   */
  public static final String ID = "com.renretec.linkserver.plugin.context.models";
  
  public ModelsContextPlugin()
  {
    super(Cres.get().getString("models"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // The path pattern is built with "%" in the user-name position instead of a specific user
    // name.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.modelsContextPath("%"), Cres.get().getString("models"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; any other context goes straight to the superclass
    // install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.modelsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // Adds the container first, then marks its full path under this user as visible.
          uc.addChild(new ModelsContext(uc));
          uc.addVisibleChild(ContextUtils.modelsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Reverses the build steps: visibility is removed before the child. Both calls use the
          // bare container name rather than the full path used when building.
          uc.removeVisibleChild(ContextUtils.MODELS_CONTEXT_NAME, false);
          uc.removeChild(ContextUtils.MODELS_CONTEXT_NAME);
        }
      });
    }
    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Creates the root-level aggregation contexts under MODELS_CONTEXT_NAME, with the models icon
    // and help ids, and then makes that name visible under the root.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), ContextUtils.MODELS_CONTEXT_NAME, Cres.get().getString("models"), 100, "st_models", "ls_models", Cres.get().getString("models"), true);
    ((RootContext) cm.getRoot()).addVisibleChild(ContextUtils.MODELS_CONTEXT_NAME);
    super.install(cm);
  }
}
