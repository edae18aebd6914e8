/*
 * Singleton helper that tests whether a user's favourite exists, finds a user's favourites
 * container, and creates a favourite in it from a Favourite bean. Every lookup goes through the
 * server context manager with the server caller controller, using paths built by ContextUtils.
 */
package com.renretec.linkserver.plugin.context.favourites;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class FavouriteManager
{
  private static FavouriteManager INSTANCE = new FavouriteManager();
  
  private FavouriteManager()
  {
  }
  
  public static FavouriteManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String user, String favourite)
  {
    // The result is true when the favourite path resolves to a context and false when the lookup
    // returns null.
    return Server.getContextManager().get(ContextUtils.favouriteContextPath(user, favourite), Server.getCallerController()) != null;
  }
  
  public FavouriteContext create(String username, Favourite favourite) throws ContextException
  {
    FavouritesContext favouritesContext = getFavouritesContext(username);
    // The path is appended directly after the conNotAvail text.
    if (favouritesContext == null) throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.favouritesContextPath(username));
    
    // The bean is converted to a table in Favourite.FORMAT and passed as the create function's
    // input.
    favouritesContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(favourite, Favourite.FORMAT, true));
    
    // The new child is looked up by the bean's name; the cast expects the FavouriteContext that
    // buildChild produces.
    return (FavouriteContext) favouritesContext.getChild(favourite.getName(), Server.getCallerController());
  }
  
  public FavouritesContext getFavouritesContext(String username)
  {
    return (FavouritesContext)Server.getContextManager().get(ContextUtils.favouritesContextPath(username), Server.getCallerController());
  }
  
}
