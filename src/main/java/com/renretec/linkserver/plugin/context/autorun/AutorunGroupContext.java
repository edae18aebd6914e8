/*
 * Defines a group of autorun entries. It extends the default group context with a "run all" action
 * at index 200 that runs ExecuteAutorunActions with this group as the defining context.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.user.UserContext;

public class AutorunGroupContext extends DefaultGroupContext
{
  private static final String A_AUTORUN = "autorun";
  
  public AutorunGroupContext(UserContext userContext, String name, String memberType)
  {
    super(userContext, name, memberType, null, null);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    ServerActionDefinition autorun = new ServerActionDefinition(A_AUTORUN, Lsres.get().getString("autorunRunAll"), ExecuteAutorunActions.class);
    autorun.setIndex(200);
    addActionDefinition(autorun);
  }
}
