/*
 * Redirects a manage request to each dashboard-launch action of the defining context whose
 * dashboard the caller can resolve and whose childInfo record has launchViaManage set. When none
 * of these redirects counts as found, it falls back to the "configure" action.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.common.LaunchDashboardAction;

import java.util.List;

public class ManageDeviceAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext con = getDefiningContext();
    
    boolean found = false;
    
    List<ActionDefinition> actions = con.getActionDefinitions(getCallerController());
    for (ActionDefinition ad : actions)
    {
      if (ad instanceof LaunchDashboardAction)
      {
        LaunchDashboardAction oda = (LaunchDashboardAction) ad;
        
        // The context-manager lookup runs first, so getVariable is reached only for dashboards the
        // caller can resolve.
        if (con.getContextManager().get(oda.getDashboardContext().getPath(), getCallerController()) != null && oda.getDashboardContext().getVariable("childInfo", getCallerController()).rec()
            .getBoolean("launchViaManage"))
        {
          ActionResult res = redirect(con, ad.getName(), parameters);
          
          // A non-null unsuccessful result is skipped without setting found. A null result counts
          // as success. The loop goes on redirecting to later matches either way.
          if (res != null && !res.isSuccessful())
            continue;
          
          found = true;
        }
      }
    }
    
    if (!found)
      redirect(con, "configure", parameters);
    
    // The result is always null; the outcome is carried by the redirects made above.
    return null;
  }
  
}
