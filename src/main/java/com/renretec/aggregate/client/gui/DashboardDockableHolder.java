/*
 * Hosts a JIDE DockableHolderPanel as a DmfComponent, so a dashboard's dockable frames live in one
 * panel with a close button on every tab. Shutdown checks and actions are passed on to each docked
 * frame that is an InternalFrame, and other frames are skipped.
 */
package com.renretec.aggregate.client.gui;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.DockingManagerGroup;
import com.jidesoft.swing.JideTabbedPane;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.util.LinkedList;

public class DashboardDockableHolder extends DmfComponent {
  private final DockingManagerGroup dockingManagerGroup;
  private final DockableHolderPanel holder = new DockableHolderPanel();

  /**
   * The group may be null; it is only used at shutdown, to detach this holder's docking manager.
   */
  public DashboardDockableHolder(DockingManagerGroup dockingManagerGroup) {
    this.dockingManagerGroup = dockingManagerGroup;

    setLayout(new BorderLayout());

    add(holder, BorderLayout.CENTER);

    getDockingManager().setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() {
      public void customize(JideTabbedPane tabbedPane) {
        tabbedPane.setShowCloseButtonOnTab(true);
        tabbedPane.setTabResizeMode(0);
      }
    });
  }

  public DockingManager getDockingManager() {
    return holder.getDockingManager();
  }

  @Override
  public boolean canShutdown() {
    // Any InternalFrame that refuses to shut down vetoes the whole holder; names whose frame
    // lookup returns null are ignored.
    for (Object name : holder.getDockingManager().getAllFrames()) {
      DockableFrame fr = getDockingManager().getFrame(name.toString());

      if (fr != null && fr instanceof InternalFrame && (!((InternalFrame) fr).canShutdown())) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void shutdown() {
    if (dockingManagerGroup != null) {
      dockingManagerGroup.remove(holder.getDockingManager());
    }

    // Iterates over a copy of the frame names, so that frames changing the manager's list while
    // they shut down do not disturb the loop.
    for (Object name : new LinkedList<Object>(getDockingManager().getAllFrames())) {
      DockableFrame fr = getDockingManager().getFrame(name.toString());

      if (fr != null && fr instanceof InternalFrame) {
        ((InternalFrame) fr).shutdown();
      }
    }
  }
}
