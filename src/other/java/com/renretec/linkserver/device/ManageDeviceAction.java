/*
 * Opens a device for management: it tries each dashboard action defined on the context and falls
 * back to the "configure" action if none of them went through.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.dashboard.OpenDashboardAction;

import java.util.List;

public class ManageDeviceAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext con = getDefiningContext();
    
    boolean found = false;
    
    List<ActionDefinition> actions = con.getActionDefinitions(getCallerController());
    
    // Every OpenDashboardAction is redirected to, not only the first; a null result counts as
    // success, as does a successful one.
    for (ActionDefinition ad : actions)
    {
      if (ad instanceof OpenDashboardAction)
      {
        ActionResult res = redirect(con, ad.getName(), parameters);
        
        if (res == null || res.isSuccessful())
        {
          found = true;
        }
      }
    }
    
    if (!found)
    {
      redirect(con, "configure", parameters);
    }
    
    return null;
  }
}
