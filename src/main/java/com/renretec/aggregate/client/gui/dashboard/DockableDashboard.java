/*
 * Dashboard whose elements are InternalFrames docked inside its own inner docking manager. The
 * constructor configures that manager and can join it to a shared group. Elements are added,
 * shown, hidden and removed through the manager. When its last frame is removed outside an add,
 * the dashboard asks the main frame to remove it.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.docking.DialogFloatingContainer;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.DockingManagerGroup;
import com.jidesoft.docking.FloatingContainer;
import com.jidesoft.docking.FrameFloatingContainer;
import com.jidesoft.docking.WindowFloatingContainer;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;
import com.renretec.aggregate.client.gui.CustomDockingManager;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.RootPaneContainer;

public class DockableDashboard extends AbstractDashboard {

  private final String key;

  private final DockingManagerGroup dockingManagerGroup;
  /**
   * Created at field initialisation, so its docking manager already exists when the constructor
   * body configures it.
   */
  private final DockableHolderPanel holder = new CustomDockableHolderPanel();

  public DockableDashboard(String key, DockingManagerGroup dockingManagerGroup, byte[] layoutData) {
    this.key = key;
    this.dockingManagerGroup = dockingManagerGroup;

    setLayout(new BorderLayout());

    holder.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));

    add(holder, BorderLayout.CENTER);

    getDockingManager().setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() {

      @Override
      public void customize(JideTabbedPane tabbedPane) {
        tabbedPane.setShowCloseButtonOnTab(true);
        tabbedPane.setTabResizeMode(0);
      }

    });

    getDockingManager().addDockableFrameListener(new DockableFrameAdapter() {

      @Override
      public void dockableFrameRemoved(DockableFrameEvent e) {
        // Example: replacing the only element removes it first, so the count drops to 0. Because
        // isAddingElement is true at that moment, the dashboard is kept.
        if (getDockingManager().getAllFrames().size() == 0 && !isAddingElement()) {
          ComponentHelper.getMainFrame().removeDashboard(getKey());
        }
      }

    });

    // Joining the group, together with the cross-dragging and cross-dropping flags set below, lets
    // frames move between dashboards in the same group.
    if (dockingManagerGroup != null) {
      dockingManagerGroup.add(getDockingManager());
    }

    // The shared customization resets the layout with frame state and bounds enabled. The two
    // calls below then turn those off again for this dashboard, so they must come after it.
    customizeDockingManager(getDockingManager());

    getDockingManager().setFloatingContainerCustomizer(new FloatingContainerResizeManager());

    getDockingManager().setCrossDraggingAllowed(true);
    getDockingManager().setCrossDroppingAllowed(true);

    getDockingManager().setUseFrameBounds(false);

    getDockingManager().setUseFrameState(false);
    getDockingManager().setXmlFormat(true);

    // Saved layout is applied last, after every setting it depends on.
    if (layoutData != null) {
      ClientUtils.setLayoutData(getDockingManager(), layoutData);
    }
  }

  @Override
  public String getKey() {
    return key;
  }

  /**
   * The dashboard is its own component, so frames embed it directly.
   */
  @Override
  public DmfComponent getHolder() {
    return this;
  }

  @Override
  public boolean isScrollable() {
    return false;
  }

  private DockingManager getDockingManager() {
    return holder.getDockingManager();
  }

  @Override
  public void dispose() {
    holder.getDockingManager().dispose();
  }

  @Override
  public void resetLayout() {
    holder.getDockingManager().resetToDefault();
  }

  /**
   * Any InternalFrame that refuses shutdown vetoes the whole dashboard. Frames of other types are
   * not asked.
   */
  @Override
  public boolean canShutdown() {
    for (Object name : holder.getDockingManager().getAllFrames()) {
      DockableFrame fr = getDockingManager().getFrame(name.toString());
      if (fr != null && fr instanceof InternalFrame) {
        if (!((InternalFrame) fr).canShutdown()) {
          return false;
        }
      }
    }

    return true;

  }

  /**
   * Leaves the group first. It then iterates over a copy of the frame list, so the loop is not
   * disturbed if shutting down a frame changes that list.
   */
  @Override
  public void shutdown() {
    if (dockingManagerGroup != null) {
      dockingManagerGroup.remove(holder.getDockingManager());
    }

    for (Object name : new LinkedList<>(getDockingManager().getAllFrames())) {
      DockableFrame fr = getDockingManager().getFrame(name.toString());
      if (fr != null && fr instanceof InternalFrame) {
        ((InternalFrame) fr).shutdown();
      }
    }
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public List<String> getElementNames() {
    return holder.getDockingManager().getAllFrameNames();
  }

  @Override
  public DashboardElement getElement(String key) {
    // Fails with a cast error if the frame under this key is not an InternalFrame.
    return (InternalFrame) holder.getDockingManager().getFrame(key);
  }

  /**
   * Returns true when no frame has the key, or when a hidden frame is skipped because
   * removeIfHidden is false. Returns false only when the frame refuses shutdown, which makes
   * addElement choose a new key.
   */
  @Override
  public boolean removeElementImpl(String key, boolean removeIfHidden) {
    InternalFrame frame = (InternalFrame) holder.getDockingManager().getFrame(key);
    if (frame != null && (removeIfHidden || !frame.isHidden())) {
      InternalFrame oldif = frame;
      if (!oldif.canShutdown()) {
        return false;
      } else {
        oldif.shutdown();
        holder.getDockingManager().removeFrame(key, !frame.isTransient());
      }
    }
    return true;
  }

  @Override
  public void addElementImpl(DashboardElement element, boolean activate) {
    // Elements of this dashboard must be InternalFrames.
    InternalFrame frame = (InternalFrame) element;
    holder.getDockingManager().addFrame(frame);

    // Transient frames are shown explicitly right after they are added.
    if (frame.isTransient()) {
      holder.getDockingManager().showFrame(frame.getKey());
    }

    // A hidden frame is never activated, even when activation is requested.
    if (activate && !frame.isHidden()) {
      holder.getDockingManager().activateFrame(frame.getKey());
    }
  }

  @Override
  public void showElement(String key) {
    // Unknown keys are ignored. A known frame is shown first and then activated.
    DockableFrame f = holder.getDockingManager().getFrame(key);
    if (f != null) {
      holder.getDockingManager().showFrame(key);
      holder.getDockingManager().activateFrame(key);
    }
  }

  @Override
  public void hideElement(String key) {
    DockableFrame f = holder.getDockingManager().getFrame(key);
    if (f != null) {
      holder.getDockingManager().hideFrame(key);
    }
  }

  /**
   * Settings shared by dashboard docking managers. The final reset to default applies them to the
   * current layout.
   */
  public static void customizeDockingManager(DockingManager manager) {
    manager.setUseFrameState(true);
    manager.setUseFrameBounds(true);

    manager.setGroupAllowedOnSidePane(true);
    manager.setSideDockAllowed(true);

    manager.setOutlineMode(2);
    manager.setInitSplitPriority(0);
    manager.setShowWorkspace(false);
    manager.setUsePref(false);

    manager.resetToDefault();
  }

  /**
   * For each floating container, it recomputes resizability whenever the container's hierarchy
   * changes. The container stays resizable only if none of the InternalFrames currently inside it
   * is non-resizable. Containers of other types get no listener.
   */
  private static final class FloatingContainerResizeManager implements DockingManager.FloatingContainerCustomizer {

    @Override
    public void customize(final FloatingContainer floatingContainer) {
      HierarchyListener listener = new HierarchyListener() {

        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          boolean hasUnresizableFrames = false;
          for (String key : floatingContainer.getDockingManager().getAllFrames()) {
            DockableFrame df = floatingContainer.getDockingManager().getFrame(key);
            FloatingContainer parent = ClientUtils.getFloatingContainer(df);
            // Only frames whose floating container is this one count; frames docked elsewhere in
            // the same manager are skipped.
            if (Util.equals(floatingContainer, parent)) {
              if (df instanceof InternalFrame) {
                InternalFrame frame = (InternalFrame) df;
                if (!frame.isResizable()) {
                  hasUnresizableFrames = true;
                }
              }
            }
          }
          floatingContainer.setResizable(!hasUnresizableFrames);
        }
      };

      if (floatingContainer instanceof DialogFloatingContainer) {
        ((DialogFloatingContainer) floatingContainer).addHierarchyListener(listener);
      } else if (floatingContainer instanceof WindowFloatingContainer) {
        ((WindowFloatingContainer) floatingContainer).addHierarchyListener(listener);
      } else if (floatingContainer instanceof FrameFloatingContainer) {
        ((FrameFloatingContainer) floatingContainer).addHierarchyListener(listener);
      }
    }
  }

  /**
   * Makes the holder create a CustomDockingManager instead of the default docking manager.
   */
  private class CustomDockableHolderPanel extends DockableHolderPanel {

    @Override
    protected DockingManager createDockingManager(RootPaneContainer container) {
      return new CustomDockingManager(container, this);
    }
  }

  /**
   * Returns the dashboard held by the frame under this key. Returns null when there is no such
   * frame or its content is not a dashboard.
   */
  @Override
  public ClientDashboard getNestedDashboard(String key) {
    InternalFrame ifr = (InternalFrame) holder.getDockingManager().getFrame(key);
    return ifr != null && ifr.getMainComponent() instanceof ClientDashboard ? (ClientDashboard) ifr.getMainComponent() : null;
  }
}
