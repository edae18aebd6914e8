/*
 * Holds one user's models as editable children in Model.FORMAT. setupMyself runs the base setup
 * first, then adds the create action, grouping, the icon and the help action. buildChild makes
 * every child a ModelContext bound to the same user.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

/**
 * A user's models.
 */
public class ModelsContext extends EditableChildrenContext
{
  /**
   * The owning user, handed to each child model when it is built.
   */
  private final UserContext userContext;
  
  public ModelsContext(UserContext userContext)
  {
    super(ContextUtils.MODELS_CONTEXT_NAME, Cres.get().getString("model"), ModelContext.class, Model.FORMAT);
    this.userContext = userContext;
    setDescription(Cres.get().getString("models"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addCreateAction(true, null, "ls_models_properties");
    
    allowGrouping(Cres.get().getString("models"));
    
    setIconId("st_models");
    
    addHelpAction("ls_models");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // The readOnly and type arguments are ignored, so every child is a ModelContext for this user.
    return new ModelContext(userContext, cname);
  }
}
