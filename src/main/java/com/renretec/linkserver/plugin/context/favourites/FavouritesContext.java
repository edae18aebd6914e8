/*
 * Container for a user's favourites. Setup adds a "favourites" function that lists them, a default
 * "add" action backed by AddToFavouritesAction, grouping, an icon and help. buildChild makes every
 * child a FavouriteContext, and callFfavourites relies on that when casting. callFfavourites
 * returns one row per enabled child, optionally filtered by name. Each row pairs display text with
 * a reference image for the favourite, the server, the context and the action, and ends with the
 * child's path.
 */
package com.renretec.linkserver.plugin.context.favourites;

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
import com.renretec.aggregate.common.server.FavouritesContextConstants;
import com.renretec.aggregate.common.server.FavouritesTableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.util.List;
import java.util.concurrent.locks.Lock;

public class FavouritesContext<C extends ServerContext> extends EditableChildrenContext<C, ServerContextManager> implements FavouritesContextConstants
{  
  /**
   * Input of the favourites function: zero or one record with a single string field "name"; with
   * no record, every favourite is listed.
   */
  private static final TableFormat FIFT_FAVOURITES = new TableFormat(0, 1, "<name><S><F=N>");
  
  public FavouritesContext()
  {
    super("favourites", Lsres.get().getString("favFavourite"), FavouriteContext.class, Favourite.FORMAT);
  }  
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("favFavourites"));
    addFunctionDefinition(new FunctionDefinition("favourites", FIFT_FAVOURITES, FavouritesTableFormat.FAVOURITES_FORMAT, "Favourites"));
    
    addActionDefinition(constructCreateActionDefinition("add"));
        
    allowGrouping(Lsres.get().getString("favFarouriteGroups"));
    
    setIconId("st_favourites");
    addHelpAction("ls_favourites");   
  }
  
  private ServerActionDefinition constructCreateActionDefinition(String name)
  {
    ServerActionDefinition create = new ServerActionDefinition(name, Lsres.get().getString("favAddToFavourites"), AddToFavouritesAction.class);
    create.setIconId("cm_create");
    // The "*" context type lets this action be applied to a context of any type.
    create.setAcceptedContextTypes(new String[] { "*" });
    create.setDefault(true);
    // Only callers with manager permissions can add favourites.
    create.setPermissions(ServerPermissionChecker.getManagerPermissions());
    return create;
  }
  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // Every child is a FavouriteContext whatever readOnly and type are.
    return new FavouriteContext(cname);
  }

  public DataTable callFfavourites(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // An empty input, or a record whose name is null, disables the name filter.
    String name = parameters.getRecordCount() > 0 ? parameters.rec().getString("name") : null;
    
    DataTable res = new DataTable(def.getOutputFormat());
    
    for (Context child : this.getChildren(caller))
    {
      if (name != null && !child.getName().equals(name)) continue;
      
      // The lock returned for the create function's execution is held while each row is built, so
      // row building is serialized with anything else that takes that lock.
      Lock lock = getFunctionData("create").getExecutionLock();
      lock.lock();
      
      try
      {
        FavouriteContext favouriteContext = (FavouriteContext) child;
        
        Favourite favourite = favouriteContext.getFavourite();
        // This continue still runs the finally block, so the lock is released for skipped disabled
        // favourites.
        if (!favourite.isEnabled()) continue;
        
        // Values are appended in sequence and must match the FAVOURITES_FORMAT column order:
        // favourite, server, context and action, each as text then reference image, then the path.
        DataRecord rec = res.addRecord();
        
        // One Reference is reused for every column; each setField or setProperty call changes what
        // getImage returns, which is why field and property are reset before each use. All four
        // references target this child's launch action.
        Reference ref = new Reference();
        String mask = child.getPath();
        String action = "launch";
        
        ServerContext actionContext = null;
        
        ref.setEntityType(Reference.ET_ACTION);
        ref.setContext(mask);
        ref.setEntity(action);
        
        ref.setField("st_favourite");
        rec.addString(favourite.getDescription()); // Favourite
        rec.addString(ref.getImage());
        
        ref.setField("st_server");
        rec.addString(""); // Server
        rec.addString(ref.getImage());
        
        ref.setField(null);
        ref.setProperty(favourite.getMask());
        // Only the first matching context is used. For example, a mask matching three contexts
        // takes its icon and description from the first; with no match, the raw mask is shown and
        // no icon is set.
        List<Context> contexts = ContextUtils.expandMaskToContexts(favourite.getMask(), Server.getContextManager(), caller);
        
        actionContext = contexts.size() > 0 ? (ServerContext)contexts.get(0) : null;
        if (actionContext != null) ref.setField(actionContext.getIconId());
        
        rec.addString(actionContext != null ? actionContext.getDescription() : favourite.getMask()); // Context
        rec.addString(ref.getImage());
        
        ref.setField(null);
        ref.setProperty(favourite.getAction());
        
        ActionDefinition ad = null;
        
        if (actionContext != null)
        {
          // If the first context does not define the favourite's action, the action name is shown
          // instead of its description and no icon is set.
          ad = actionContext.getActionDefinition(favourite.getAction());
          if (ad != null) ref.setField(ad.getIconId());
        }
        
        rec.addString(ad != null ? ad.getDescription() : favourite.getAction());
        rec.addString(ref.getImage()); // Action          
        // The last column is the favourite's own path, the same value used as the reference
        // context above.
        rec.addString(favouriteContext.getPath());
      } finally
      {
        lock.unlock();
      }
    }
    
    return res;
  }  
}
