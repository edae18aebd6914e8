/*
 * Adds to a standard group a "Run all" action that runs the group's auto-run entries through
 * ExecuteAutorunActions, the same class that the top-level auto-run action uses.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.user.UserContext;

/**
 * Represents group in auto-run tool.
 */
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
    // Index 200 sets where this action sits among the group's actions.
    autorun.setIndex(200);
    addActionDefinition(autorun);
  }
}
