/*
 * Internal frame that hosts either a dashboard or an element shown inside one.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.DmfComponent;

public class DashboardFrame extends InternalFrame {

  public DashboardFrame(String key, String title, WindowLocation location, DashboardProperties dp, DmfComponent component, boolean shutdownOnClose, boolean isTransient, String helpId) {
    super(key, title, location, dp, component, shutdownOnClose, isTransient, helpId);
  }

  @Override
  public void dispose() {
    super.dispose();

    // When the frame's content is itself a dashboard, disposing the frame disposes that dashboard
    // too, so a nested dockable dashboard releases its own docking manager.
    if (getMainComponent() instanceof ClientDashboard) {
      ClientDashboard dashboard = (ClientDashboard) getMainComponent();
      dashboard.dispose();
    }
  }
}
