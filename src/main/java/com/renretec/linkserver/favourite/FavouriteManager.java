/*
 * Eager singleton that looks up and creates per-user favourites through the server context
 * manager. Every call uses the server caller controller.
 */
package com.renretec.linkserver.favourite;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class FavouriteManager {
	private static FavouriteManager INSTANCE = new FavouriteManager();

	private FavouriteManager() {
	}

	public static FavouriteManager get() {
		return INSTANCE;
	}
	
	public boolean exists(String user, String favourite){
		// True when a context exists under the name that ContextUtils builds from the user and the
		// favourite name.
		if (Server.getContextManager().get(ContextUtils.favouriteContextName(user, favourite), Server.getCallerController()) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Throws ContextException when the user has no favourites container. Otherwise it converts the
	 * bean to a table in Favourite.FORMAT, passes it to the container's create function, and then
	 * looks up the new child by the favourite's name.
	 */
	public FavouriteContext create(String username, Favourite favourite) throws ContextException {
		FavouritesContext favouritesContext = getFavouritesContext(username);

		if (favouritesContext == null) {
			throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.favouritesContextName(username));
		}

		favouritesContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(favourite, Favourite.FORMAT, true));
		return (FavouriteContext) favouritesContext.getChild(favourite.getName(), Server.getCallerController());
	}
	
	public FavouritesContext getFavouritesContext(String username) {
		return (FavouritesContext) Server.getContextManager().get(ContextUtils.favouritesContextName(username), Server.getCallerController());
	}
}
