/*
 * Makes the dashboard named in the command's "name" parameter the session's active tab, then
 * re-renders. The lookup and tab switch run together under the session lock, and rendering follows
 * once the lock work is done. The response carries no data.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.FrameModel;

public class ActivateDashboardExecutor extends WebExecutor
{
  public ActivateDashboardExecutor()
  {
    super("activateDashboard");
  }
  
  @Override
  public ActionResponse execute(final ActionCommand cmd)
  {
    GenericActionCommand gcmd = (GenericActionCommand) cmd;
    final String name = gcmd.getParameters().rec().getString("name");
    
    getSessionContext().lockAndExecute(new Runnable()
    {
      @Override
      public void run()
      {
        FrameModel frameModel = getSessionContext().getFrameModel();
        Dashboard foundDashboard = frameModel.getDashboard(name);
        // The tab index is the dashboard's position in the list of direct tabs, found by indexOf.
        int index = frameModel.getDashboardsModel().getDirectTabs().indexOf(foundDashboard);
        frameModel.getDashboardsModel().setActiveTab(index);
      }
    });

    getSessionContext().render();
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
