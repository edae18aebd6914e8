/*
 * Handles the activate-dashboard step of an action: it reads the dashboard name from the command,
 * then shows and activates that dashboard of the main window on the event thread, waiting until
 * that is done. It answers with a response holding no data and the command's request id, whether
 * or not the dashboard was found.
 */
package com.renretec.aggregate.client.action;

import com.jidesoft.docking.DockingManager;
import com.renretec.aggregate.client.gui.dashboard.DashboardHelper;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.ActivateDashboard;
import com.renretec.aggregate.component.ComponentHelper;

import java.util.concurrent.Callable;

/**
 * Shows and activates the dashboard of the main window named by the command; nothing when there is
 * no such dashboard.
 */
public class ActivateDashboardExecutor extends AbstractCommandExecutor
{
  public ActivateDashboardExecutor()
  {
    super(ActivateDashboard.CMD_ACTIVATE_DASHBOARD);
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    final String name = cmd.getParameters().rec().getString(ActivateDashboard.CF_NAME);
    
    DefaultExecutors.invokeAndWait(new Callable<Void>()
    {
      @Override
      public Void call()
      {
        // Without a main window there is nothing to activate.
        if (ComponentHelper.getMainFrame() == null)
        {
          return null;
        }
        DockingManager dockingManager = ComponentHelper.getMainFrame().getDockingManager();
        // Only a name that DashboardHelper finds as a dashboard is shown, so other frames of the
        // window are left alone.
        if (DashboardHelper.getDashboard(name, dockingManager) != null)
        {
          // Shown before activated, so a hidden dashboard comes back into view.
          dockingManager.showFrame(name);
          dockingManager.activateFrame(name);
        }
        return null;
      }
    });
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
