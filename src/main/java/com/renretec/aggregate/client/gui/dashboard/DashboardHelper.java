/*
 * Places dashboard elements into a tree of dashboards held by a docking manager. The target path
 * comes from the element's properties, from the active dashboard, or falls back to "main". A
 * missing root dashboard is created as a docked frame. Each further path segment is found or
 * created as a nested dashboard before the element is added. The root frame is then shown if it
 * was hidden.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.DockingManagerGroup;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.client.ClientContainer;
import com.renretec.aggregate.client.gui.FrameDataStorage;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;

import javax.swing.SwingUtilities;

public class DashboardHelper {

  /**
   * Top-level dashboards are registered in the docking manager under their name, and the cast
   * assumes each such frame is an InternalFrame.
   */
  private static InternalFrame getRootDashboardFrame(String dashboardName, DockingManager dockingManager) {
    return (InternalFrame) dockingManager.getFrame(dashboardName);
  }

  public static ClientDashboard getDashboard(String dashboardName, DockingManager dockingManager) {
    InternalFrame firstLevelFrame = getRootDashboardFrame(dashboardName, dockingManager);
    return firstLevelFrame != null ? (ClientDashboard) firstLevelFrame.getMainComponent() : null;
  }

  public static ClientDashboard addElement(DashboardElement element, DockingManager dockingManager, DockingManagerGroup group, FrameDataStorage fds) {
    try {
      // This check sits inside the try, so its exception is caught below and rethrown with the
      // element key in the message.
      if (!SwingUtilities.isEventDispatchThread()) {
        throw new IllegalStateException("Dashboard element addition from non-swing thread");
      }

      DashboardProperties dp = element.getDashboardProperties();

      WindowPath wp = createDashboardWindowPath(element, dockingManager, dp);
      String dashboardDescription = createDashboardDescription(wp, dp);

      String rootDashboardName = wp.getRootSegment();

      InternalFrame firstLevelFrame = getRootDashboardFrame(rootDashboardName, dockingManager);

      if (Log.DASHBOARDS.isDebugEnabled()) {
        Log.DASHBOARDS.debug("Adding element '" + element + "' to dashboard '" + wp.getPath() + "'");
      }

      ClientDashboard dashboard;
      if (firstLevelFrame != null) {
        dashboard = (ClientDashboard) firstLevelFrame.getMainComponent();
      } else {
        // The frame is looked up again after creation so it is non-null for the hidden check
        // further down.
        dashboard = addDashboard(rootDashboardName, dashboardDescription, dp, dockingManager, group, fds);
        firstLevelFrame = getRootDashboardFrame(rootDashboardName, dockingManager);
      }

      dashboard = createNestedDashboards(wp, dashboard, element.getDashboardProperties(), element.getWindowLocation());

      // The element is activated only when the root dashboard is already the active frame, so
      // adding to a background dashboard does not move focus.
      boolean activate = Util.equals(dockingManager.getActiveFrameKey(), rootDashboardName);

      dashboard.addElement(element, activate);

      // The root frame is shown only after the element is in place.
      if (firstLevelFrame.isHidden()) {
        dockingManager.showFrame(rootDashboardName, true);
      }

      return dashboard;
    } catch (Exception ex) {
      throw new IllegalStateException("Error adding frame " + element.getKey() + " to dashboard: " + ex.getMessage(), ex);
    }
  }

  /**
   * Walks the path segments after the root, which is segment 0, and returns the deepest dashboard.
   * Example: for segments root, a, b, it gets or creates a inside root, then b inside a, and
   * returns b.
   */
  public static ClientDashboard createNestedDashboards(WindowPath wp, ClientDashboard root, DashboardProperties dp, WindowLocation wl) {
    ClientDashboard cur = root;

    for (int i = 1; i < wp.getSegments().size(); i++) {
      String segment = wp.getSegments().get(i);
      ClientDashboard nested = cur.getNestedDashboard(segment);
      if (nested == null) {
        nested = cur.createNestedDashboard(segment, dp, wl);
      } else if (dp.isCleanup()) {
        if (nested.getElementNames().size() > 0) {
          // The element is read before removal so its window location survives the removal.
          DashboardElement el = cur.getElement(segment);
          if (cur.removeElement(segment)) {
            nested = cur.createNestedDashboard(segment, dp, el != null ? el.getWindowLocation() : wl);
          }
        }
      }
      cur = nested;
    }
    return cur;
  }

  /**
   * Picks the description in this order: a non-empty description from the properties, then one
   * derived from the path. The main-dashboard constant applies only if both of these give null.
   */
  private static String createDashboardDescription(WindowPath wp, DashboardProperties dp) {
    String dashboardDescription = dp != null && dp.getDescription() != null && dp.getDescription().length() > 0 ? dp.getDescription() : null;
    if (dashboardDescription == null) {
      dashboardDescription = Util.nameToDescription(wp.getPath());
    }
    if ("main".equals(wp.getPath()) && dashboardDescription == null) {
      dashboardDescription = ClientContainer.MAIN_DASHBOARD_DESCRIPTION;
    }
    return dashboardDescription;
  }

  /**
   * Picks the target path in this order: the name from the properties, then the description
   * converted to a name, then the active dashboard, and finally "main".
   */
  private static WindowPath createDashboardWindowPath(DashboardElement element, DockingManager dockingManager, DashboardProperties dp) {
    String dashboardWindowPath = dp != null && dp.getName() != null && dp.getName().length() > 0 ? dp.getName() : null;

    if (dashboardWindowPath == null && dp != null && dp.getDescription() != null) {
      dashboardWindowPath = Util.descriptionToName(dp.getDescription());
    }

    if (dashboardWindowPath == null) {
      String activeDashboard = dockingManager.getActiveFrameKey();
      ClientDashboard dashboard = getDashboard(activeDashboard, dockingManager);
      // A scrollable active dashboard takes the element only when its window is not floating.
      if (dashboard != null && (!dashboard.isScrollable() || element.getWindowLocation().getState() != WindowLocation.STATE_FLOATING)) {
        dashboardWindowPath = activeDashboard;
      }
    }

    if (dashboardWindowPath == null) {
      dashboardWindowPath = "main";
    }

    return new WindowPath(dashboardWindowPath);
  }

  /**
   * Restores saved layout data for this name when storage is given. Places the dashboard docked at
   * origin with the dashboard size, and makes it closable as the properties say.
   */
  public static ClientDashboard addDashboard(String name, String description, DashboardProperties dp, DockingManager dockingManager, DockingManagerGroup group, FrameDataStorage fds) {
    ClientDashboard dashboard = createDashboard(name, dp, group, fds != null ? fds.getLayoutData(name) : null);
    dashboard.getHolder().setIconId("fr_dashboard");

    WindowLocation location = new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, InternalFrame.SIZE_DASHBOARD);
    location.setClosable(dp.isClosable());

    InternalFrame ifr = createDashboardFrame(name, description, dashboard, location, dp);
    ifr.setAvailableButtons(25);

    dockingManager.addFrame(ifr);

    return dashboard;
  }

  /**
   * The group and layout data are used only for dockable layouts. Scrollable layouts take the
   * column count instead, and any other layout value throws.
   */
  public static ClientDashboard createDashboard(String dashboardName, DashboardProperties dp, DockingManagerGroup group, byte[] layoutData) {
    switch (dp.getLayout()) {
      case DashboardProperties.LAYOUT_DOCKABLE:
        return new DockableDashboard(dashboardName, group, layoutData);
      case DashboardProperties.LAYOUT_SCROLLABLE:
        return new ScrollableDashboard(dashboardName, dp.getColumns());
      default:
        throw new IllegalStateException("Unknown dashboard layout type: " + dp.getLayout());
    }
  }

  /**
   * The title bar is hidden while the frame is docked and shown while it is maximized or floating.
   * The listener keeps this in step as the frame's state changes.
   */
  public static DashboardFrame createDashboardFrame(String dashboardName, String dashboardDescription, ClientDashboard dashboard, WindowLocation location, DashboardProperties dp) {
    DashboardFrame dashboardFrame = new DashboardFrame(dashboardName, dashboardDescription, location, dp, dashboard.getHolder(), true, false, null);
    dashboardFrame.getContext().setInitMode(4);
    dashboardFrame.getContext().setInitSide(1);
    dashboardFrame.setShowTitleBar(false);
    dashboardFrame.addDockableFrameListener(new DockableFrameAdapter() {

      @Override
      public void dockableFrameDocked(DockableFrameEvent e) {
        dashboardFrame.setShowTitleBar(false);
      }

      @Override
      public void dockableFrameMaximized(DockableFrameEvent e) {
        dashboardFrame.setShowTitleBar(true);
      }

      @Override
      public void dockableFrameFloating(DockableFrameEvent e) {
        dashboardFrame.setShowTitleBar(true);
      }
    });
    return dashboardFrame;
  }
}
