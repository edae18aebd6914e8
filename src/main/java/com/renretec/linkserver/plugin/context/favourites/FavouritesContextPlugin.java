/*
 * Gives each user a favourites context and gives the server a root-level favourites aggregation.
 * initialize registers a default permission on the favourites path of every user, written with "%"
 * in place of the user name. install(ServerContext) acts only on user contexts: it registers a
 * builder that creates that user's FavouritesContext and later removes it. install(ContextManager)
 * creates the aggregation contexts under the root and makes them visible there. Both install
 * methods call the base class's install last, after their own work.
 */
package com.renretec.linkserver.plugin.context.favourites;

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
 * Adds a favourites container to every user and the root aggregation context of favourites.
 */
public class FavouritesContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.favourites";
  
  public FavouritesContextPlugin()
  {
    super(Lsres.get().getString("favFavourites"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // Registered after super.initialize(), on the same "%" path that the container builder below
    // is registered under.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.favouritesContextPath("%"), Lsres.get().getString("favFavourites"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      // buildImpl adds the child before making its path visible, and dismantleImpl undoes the two
      // steps in reverse order: it hides the child first, then removes it.
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.favouritesContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          uc.addChild(new FavouritesContext());
          uc.addVisibleChild(ContextUtils.favouritesContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          uc.removeVisibleChild(ContextUtils.FAVOURITES_CONTEXT_NAME, false);
          uc.removeChild(ContextUtils.FAVOURITES_CONTEXT_NAME);
        }
      });
    }
    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Creates the aggregation contexts named FAVOURITES_CONTEXT_NAME under the root, with
    // localized descriptions for the contexts and for their groups.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), ContextUtils.FAVOURITES_CONTEXT_NAME, Lsres.get().getString("favFavourites"), 170, "st_favourites", "ls_favourites", Lsres.get().getString("favFarouriteGroups"), true);
    ((RootContext) cm.getRoot()).addVisibleChild(ContextUtils.FAVOURITES_CONTEXT_NAME);
    super.install(cm);
  }
}
