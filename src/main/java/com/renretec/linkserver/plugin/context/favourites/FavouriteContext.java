/*
 * Represents one favourite as a child of the favourites container; its childInfo variable holds a
 * Favourite bean. The context offers configure, delete, replicate and help actions, plus a default
 * launch action handled by LaunchAction. Its status mirrors the favourite's enabled flag and is
 * set at setup and again after each childInfo write. A static block registers two masks for this
 * context type, labelled as the user's resources and all resources.
 */
package com.renretec.linkserver.plugin.context.favourites;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.FavouriteContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

public class FavouriteContext extends EditableChildContext implements FavouriteContextConstants
{
  /**
   * Runs once when the class loads, so both masks are registered before any instance is set up.
   */
  static
  {
    String type = ContextUtils.getTypeForClass(FavouriteContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.favouriteContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.favouriteContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public FavouriteContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    // The childInfo variable uses a copy of Favourite.FORMAT with name and description made
    // visible.
    TableFormat format = Favourite.FORMAT.clone();
    format.getField("name").setHidden(false);
    format.getField("description").setHidden(false);
    addChildInfoVariable(format, false, Favourite.class, "ls_favourites_properties");
    addConfigureAction(false);
    ServerActionDefinition launch = new ServerActionDefinition("launch", Lsres.get().getString("favLaunchAction"), LaunchAction.class);
    // Launch is the default action of a favourite.
    launch.setDefault(true);
    addActionDefinition(launch);
    addDeleteAction();
    // Replication is offered only to contexts of this same type.
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_favourite");
    addHelpAction("ls_favourites");
    enableStatus();
    // This must come after addChildInfoVariable, because getFavourite reads the childInfo variable
    // added there.
    updateStatus(getFavourite().isEnabled());
  }
  
  private void updateStatus(boolean enabled)
  {
    // Enabled maps to status 0 with the "enabled" text; disabled maps to status 1 with the
    // "disabled" text.
    this.setStatus(enabled ? 0 : 1, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The super call stores the new value first, so getFavourite below reads the updated bean.
    super.setVchildInfo(def, caller, request, value);
    updateStatus(getFavourite().isEnabled());
  }
  
  public Favourite getFavourite()
  {
    // Reads the variable with the context manager's caller controller, not the caller of the
    // current request.
    return (Favourite) getVariableObject("childInfo", getContextManager().getCallerController());
  }
}
