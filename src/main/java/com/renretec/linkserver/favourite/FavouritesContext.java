/*
 * Container for one user's favourites. It builds FavouriteContext children, registers an add
 * action that runs AddToFavouritesAction on contexts of any type, and offers a favourites
 * function. That function lists each enabled favourite, or only the one named in its input, as a
 * row. Each row holds descriptions and action references for the favourite itself, the server, the
 * target context and the action. Each child is read while holding the execution lock of the create
 * function.
 */
package com.renretec.linkserver.favourite;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.FavouritesHelper;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.util.List;
import java.util.concurrent.locks.Lock;

public class FavouritesContext extends EditableChildrenContext {
	private static final String FIF_FAVOURITES_NAME = "name";
	/**
	 * Input format: one record with a single name field.
	 */
	private static final TableFormat FIFT_FAVOURITES = new TableFormat(1, 1, "<" + FIF_FAVOURITES_NAME + "><S><F=N>");

	public FavouritesContext() {
		super("favourites", Lsres.get().getString("favFavourite"), FavouriteContext.class, Favourite.FORMAT);
	}

	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();

		setDescription(Lsres.get().getString("favFavourites"));

		addFunctionDefinition(new FunctionDefinition("favourites", FIFT_FAVOURITES, FavouritesHelper.FAVOURITES_FORMAT, "Favourites"));

		addActionDefinition(constructCreateActionDefinition("add"));

		setIconId("st_favourites");

		addHelpAction("ls_conref_favourites");
	}

	private ServerActionDefinition constructCreateActionDefinition(String name) {
		ServerActionDefinition create = new ServerActionDefinition(name, Lsres.get().getString("favAddToFavourites"), AddToFavouritesAction.class);
		create.setIcon("cm_create");
		// "*" lets the add action accept contexts of any type.
		create.setAcceptedContextTypes("*");
		create.setDefault(true);

		// Only manager permissions may run it.
		create.setPermissions(ServerPermissionChecker.getManagerPermissions());

		return create;
	}

	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
		return new FavouriteContext(cname);
	}

	/**
	 * A null name lists every child. For each child kept, values are appended in column order:
	 * favourite description, launch reference with the favourite icon, empty text, launch
	 * reference with the server icon, target description or raw mask, its reference, action
	 * description or raw action name, its reference, and the favourite's path.
	 */
	public DataTable callFfavourites(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
		String name = parameters.rec().getString(FIF_FAVOURITES_NAME);

		DataTable res = new DataTable(def.getOutputFormat());
		for (Context child : (List<Context>) getChildren(caller)) {
			if (name != null && !child.getName().equals(name)) {
				continue;
			}
			
			// The create function's lock is held while a child is read, so the read never overlaps
			// a running create. The finally block still releases the lock when a disabled
			// favourite is skipped with continue.
			Lock lock = getFunctionData("create").getExecutionLock();
			lock.lock();
			try{
				FavouriteContext favouriteContext = (FavouriteContext)child;
				Favourite favourite = favouriteContext.getFavourite();
				if(!favourite.isEnabled()) continue;
					
					DataRecord rec = res.addRecord();
		
		
					// One Reference is reused, and each getImage call reflects its state at that
					// moment, so the order of the set calls decides every image.
					Reference ref = new Reference();
					String mask = child.getPath();
					String action = FavouriteContext.A_LAUNCH;
		
					ServerContext actionContext = null;
		
					// The action schema, the child's path and the launch entity point the first
					// two images at this favourite's launch action.
					ref.setSchema("action");
					ref.setContext(mask);
					ref.setEntity(action);
		
					ref.setField("st_favourite");
					rec.addString(favourite.getDescription());
					rec.addString(ref.getImage());
		
					ref.setField("st_server");
					rec.addString("");
					rec.addString(ref.getImage());
		
					// Switches to the target context: the field is cleared, the mask becomes the
					// property, and the icon is taken from the first context the mask expands to,
					// if there is one.
					ref.setField(null);
					ref.setProperty(favourite.getMask());
					List<Context> contexts = ContextUtils.expandMaskToContexts(favourite.getMask(), Server.getContextManager(), caller);
					// Only the first match is used. For example, if a mask matches three contexts,
					// the icon and description come from the first of them.
					actionContext = contexts.size() > 0 ? (ServerContext) contexts.get(0) : null;
		
					if (actionContext != null) {
						ref.setField(actionContext.getIconId());
					}
					
					rec.addString(actionContext != null ? actionContext.getDescription() : favourite.getMask());
					
					rec.addString(ref.getImage());
					
					// The action is handled the same way: the action name becomes the property,
					// and the icon comes from the action definition when the target context
					// defines one.
					ref.setField(null);
					ref.setProperty(favourite.getAction());
					
					ActionDefinition ad = null;
					
					if (actionContext != null) 
					{
						ad = actionContext.getActionDefinition(favourite.getAction());
						if (ad != null) ref.setField(ad.getIcon());
					}
					
					rec.addString(ad != null ? ad.getDescription() : favourite.getAction());
					rec.addString(ref.getImage());
					rec.addString(favouriteContext.getPath());
			}finally{
				lock.unlock();
			}
			
		}
		return res;
	}

}
