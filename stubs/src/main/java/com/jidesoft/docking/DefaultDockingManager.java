// Stand-in for a commercial docking framework: a docking manager that lays its frames out in plain
// panels (docked frames grouped by side in tabbed panes and split panes, floating frames in dialogs).
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class DefaultDockingManager implements DockingManager
{
  private static final String LAYOUT_ACTIVE = "active.frame";
  private static final String LAYOUT_HIDDEN = "hidden.";

  private static final int[] SIDES = { DockContext.DOCK_SIDE_NORTH, DockContext.DOCK_SIDE_WEST, DockContext.DOCK_SIDE_SOUTH, DockContext.DOCK_SIDE_EAST };

  private final RootPaneContainer rootPaneContainer;
  private final Container workspace;
  private final Map<String, DockableFrame> frames = new LinkedHashMap<String, DockableFrame>();
  private final Map<String, FloatingContainer> floating = new HashMap<String, FloatingContainer>();
  private final List<DockableFrameListener> listeners = new CopyOnWriteArrayList<DockableFrameListener>();
  private final Map<String, Boolean> savedHidden = new HashMap<String, Boolean>();
  private final Set<String> placed = new HashSet<String>();
  private String activeFrameKey;
  private TabbedPaneCustomizer tabbedPaneCustomizer;
  private FloatingContainerCustomizer floatingContainerCustomizer;

  private boolean useFrameState;
  private boolean useFrameBounds;
  private boolean showWorkspace = true;
  private int initSplitPriority;
  private boolean xmlFormat;
  private boolean usePref;
  private boolean sideDockAllowed = true;
  private boolean groupAllowedOnSidePane = true;
  private int outlineMode;
  private boolean crossDraggingAllowed;
  private boolean crossDroppingAllowed;

  public DefaultDockingManager(RootPaneContainer rootPaneContainer, Container contentContainer)
  {
    this.rootPaneContainer = rootPaneContainer;
    this.workspace = contentContainer;
    this.workspace.setLayout(new BorderLayout());
  }

  public RootPaneContainer getRootPaneContainer()
  {
    return rootPaneContainer;
  }

  public Container getWorkspace()
  {
    return workspace;
  }

  /**
   * Split container used for the docked layout; a subclass may adjust it.
   */
  public ContainerContainer createContainerContainer()
  {
    return new ContainerContainer(JideSplitPane.HORIZONTAL_SPLIT);
  }

  public synchronized void addFrame(DockableFrame frame)
  {
    if (frame == null)
    {
      return;
    }
    if (frames.containsKey(frame.getKey()))
    {
      removeFrame(frame.getKey());
    }
    frames.put(frame.getKey(), frame);
    frame.setDockingManager(this);
    fire(frame, DockableFrameEvent.DOCKABLE_FRAME_ADDED);

    Boolean hidden = savedHidden.get(frame.getKey());
    if (hidden != null && hidden.booleanValue() && !frame.isTransient())
    {
      frame.setHidden(true);
    }
    else
    {
      showFrame(frame.getKey(), false);
    }
  }

  public DockableFrame getFrame(String key)
  {
    return key != null ? frames.get(key) : null;
  }

  public void removeFrame(String key)
  {
    removeFrame(key, false);
  }

  public void removeFrame(String key, boolean keepPreviousState)
  {
    DockableFrame frame = frames.get(key);
    if (frame == null)
    {
      return;
    }
    if (keepPreviousState)
    {
      savedHidden.put(key, frame.isHidden());
    }
    detach(frame);
    frames.remove(key);
    placed.remove(key);
    if (key.equals(activeFrameKey))
    {
      activeFrameKey = null;
    }
    relayout();
    fire(frame, DockableFrameEvent.DOCKABLE_FRAME_REMOVED);
    frame.dispose();
  }

  public void showFrame(String key)
  {
    showFrame(key, false);
  }

  public void showFrame(String key, boolean active)
  {
    DockableFrame frame = frames.get(key);
    if (frame == null)
    {
      return;
    }
    boolean wasHidden = frame.isHidden();
    frame.setHidden(false);
    if (frame.getContext().getInitMode() == DockContext.STATE_FLOATING)
    {
      showFloating(frame);
    }
    else
    {
      relayout();
    }
    if (wasHidden)
    {
      fire(frame, DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
    }
    if (placed.add(key))
    {
      switch (frame.getContext().getInitMode())
      {
        case DockContext.STATE_FLOATING:
          fire(frame, DockableFrameEvent.DOCKABLE_FRAME_FLOATING);
          break;
        case DockContext.STATE_AUTOHIDE:
          fire(frame, DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDDEN);
          break;
        default:
          fire(frame, DockableFrameEvent.DOCKABLE_FRAME_DOCKED);
          break;
      }
    }
    selectTab(frame);
    if (active)
    {
      activateFrame(key);
    }
  }

  public void hideFrame(String key)
  {
    DockableFrame frame = frames.get(key);
    if (frame == null || frame.isHidden())
    {
      return;
    }
    detach(frame);
    frame.setHidden(true);
    if (key.equals(activeFrameKey))
    {
      frame.setActive(false);
      activeFrameKey = null;
      fire(frame, DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
    }
    relayout();
    fire(frame, DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
  }

  public void activateFrame(String key)
  {
    DockableFrame frame = frames.get(key);
    if (frame == null)
    {
      return;
    }
    if (frame.isHidden())
    {
      showFrame(key, false);
    }
    if (key.equals(activeFrameKey))
    {
      return;
    }
    DockableFrame previous = activeFrameKey != null ? frames.get(activeFrameKey) : null;
    if (previous != null)
    {
      previous.setActive(false);
      fire(previous, DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
    }
    activeFrameKey = key;
    frame.setActive(true);
    selectTab(frame);
    frame.requestFocusInWindow();
    fire(frame, DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
  }

  public String getActiveFrameKey()
  {
    return activeFrameKey;
  }

  public synchronized List<String> getAllFrames()
  {
    return new ArrayList<String>(frames.keySet());
  }

  public List<String> getAllFrameNames()
  {
    return getAllFrames();
  }

  /**
   * Shows every frame again in its initial place.
   */
  public void resetToDefault()
  {
    placed.clear();
    for (DockableFrame frame : new ArrayList<DockableFrame>(frames.values()))
    {
      showFrame(frame.getKey(), false);
    }
    relayout();
  }

  public void dispose()
  {
    for (String key : getAllFrames())
    {
      removeFrame(key);
    }
    listeners.clear();
  }

  /**
   * The layout is the hidden state of each frame and the active frame, as properties text.
   */
  public byte[] getLayoutRawData()
  {
    Properties p = new Properties();
    for (DockableFrame frame : frames.values())
    {
      p.setProperty(LAYOUT_HIDDEN + frame.getKey(), Boolean.toString(frame.isHidden()));
    }
    for (Map.Entry<String, Boolean> e : savedHidden.entrySet())
    {
      if (!frames.containsKey(e.getKey()))
      {
        p.setProperty(LAYOUT_HIDDEN + e.getKey(), e.getValue().toString());
      }
    }
    if (activeFrameKey != null)
    {
      p.setProperty(LAYOUT_ACTIVE, activeFrameKey);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      p.store(out, null);
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
    return out.toByteArray();
  }

  public void setLayoutRawData(byte[] data)
  {
    if (data == null)
    {
      return;
    }
    Properties p = new Properties();
    try
    {
      p.load(new ByteArrayInputStream(data));
    }
    catch (IOException ex)
    {
      throw new IllegalArgumentException("Invalid layout data: " + ex.getMessage(), ex);
    }
    for (String name : p.stringPropertyNames())
    {
      if (name.startsWith(LAYOUT_HIDDEN))
      {
        String key = name.substring(LAYOUT_HIDDEN.length());
        boolean hidden = Boolean.parseBoolean(p.getProperty(name));
        savedHidden.put(key, hidden);
        if (frames.containsKey(key))
        {
          if (hidden)
          {
            hideFrame(key);
          }
          else
          {
            showFrame(key);
          }
        }
      }
    }
    String active = p.getProperty(LAYOUT_ACTIVE);
    if (active != null && frames.containsKey(active))
    {
      activateFrame(active);
    }
  }

  public void addDockableFrameListener(DockableFrameListener listener)
  {
    listeners.add(listener);
  }

  public void removeDockableFrameListener(DockableFrameListener listener)
  {
    listeners.remove(listener);
  }

  private void fire(DockableFrame frame, int id)
  {
    DockableFrameEvent event = new DockableFrameEvent(frame, id);
    event.dispatch(listeners);
    frame.fireFrameEvent(id);
  }

  /**
   * Called by a frame whose tab title or icon changed.
   */
  void frameChanged(DockableFrame frame)
  {
    Container parent = frame.getParent();
    if (parent instanceof JideTabbedPane)
    {
      JideTabbedPane tabs = (JideTabbedPane) parent;
      int i = tabs.indexOfComponent(frame);
      if (i >= 0)
      {
        tabs.setTitleAt(i, frame.getTabTitle());
        tabs.setIconAt(i, frame.getFrameIcon());
      }
    }
  }

  private void selectTab(DockableFrame frame)
  {
    Container parent = frame.getParent();
    if (parent instanceof JideTabbedPane)
    {
      ((JideTabbedPane) parent).setSelectedComponent(frame);
    }
  }

  private Window getOwner()
  {
    if (rootPaneContainer instanceof Window)
    {
      return (Window) rootPaneContainer;
    }
    return workspace != null ? SwingUtilities.getWindowAncestor(workspace) : null;
  }

  private void showFloating(DockableFrame frame)
  {
    FloatingContainer fc = floating.get(frame.getKey());
    if (fc == null)
    {
      fc = new DialogFloatingContainer(this, getOwner());
      floating.put(frame.getKey(), fc);
      if (floatingContainerCustomizer != null)
      {
        floatingContainerCustomizer.customize(fc);
      }
    }
    if (frame.getParent() != fc.getFloatingPane())
    {
      detachFromParent(frame);
      fc.getFloatingPane().add(frame, BorderLayout.CENTER);
    }
    Window w = (Window) fc;
    Rectangle bounds = frame.getContext().getUndockedBounds();
    if (bounds != null)
    {
      w.setBounds(bounds);
    }
    else
    {
      w.pack();
    }
    fc.setResizable(frame.isResizable());
    fc.showContainer();
  }

  private void detach(DockableFrame frame)
  {
    FloatingContainer fc = floating.remove(frame.getKey());
    detachFromParent(frame);
    if (fc != null)
    {
      fc.disposeContainer();
    }
  }

  private static void detachFromParent(Component c)
  {
    Container parent = c.getParent();
    if (parent != null)
    {
      parent.remove(c);
    }
  }

  /**
   * Builds the docked layout anew: visible docked frames are grouped by their initial side, several
   * frames of a side in one tabbed pane; the group with the largest frames fills the centre.
   */
  private void relayout()
  {
    Map<Integer, List<DockableFrame>> groups = new LinkedHashMap<Integer, List<DockableFrame>>();
    for (int side : SIDES)
    {
      groups.put(side, new LinkedList<DockableFrame>());
    }
    for (DockableFrame frame : frames.values())
    {
      // Autohidden frames are docked at their side like any other frame in this stub, unlike JIDE,
      // which collapses them to buttons on the border of the holder.
      if (frame.isHidden() || frame.getContext().getInitMode() == DockContext.STATE_FLOATING)
      {
        continue;
      }
      List<DockableFrame> group = groups.get(frame.getContext().getInitSide());
      if (group == null)
      {
        group = groups.get(DockContext.DOCK_SIDE_WEST);
      }
      detachFromParent(frame);
      group.add(frame);
    }

    int centerSide = -1;
    long largest = -1;
    for (Map.Entry<Integer, List<DockableFrame>> e : groups.entrySet())
    {
      List<DockableFrame> group = e.getValue();
      Collections.sort(group, new Comparator<DockableFrame>()
      {
        public int compare(DockableFrame o1, DockableFrame o2)
        {
          return o1.getContext().getInitIndex() - o2.getContext().getInitIndex();
        }
      });
      for (DockableFrame frame : group)
      {
        long area = (long) frame.getContext().getDockedWidth() * frame.getContext().getDockedHeight();
        if (area > largest)
        {
          largest = area;
          centerSide = e.getKey();
        }
      }
    }

    workspace.removeAll();
    Map<Integer, JComponent> panes = new HashMap<Integer, JComponent>();
    for (Map.Entry<Integer, List<DockableFrame>> e : groups.entrySet())
    {
      if (!e.getValue().isEmpty())
      {
        panes.put(e.getKey(), createGroupPane(e.getKey(), e.getValue(), e.getKey() == centerSide));
      }
    }

    if (panes.size() == 1)
    {
      workspace.add(panes.values().iterator().next(), BorderLayout.CENTER);
    }
    else if (panes.size() > 1)
    {
      ContainerContainer middle = createContainerContainer();
      middle.setOrientation(JideSplitPane.VERTICAL_SPLIT);
      addPane(middle, panes, DockContext.DOCK_SIDE_NORTH, centerSide);
      addPane(middle, panes, centerSide, -1);
      addPane(middle, panes, DockContext.DOCK_SIDE_SOUTH, centerSide);

      ContainerContainer root = createContainerContainer();
      root.setOrientation(JideSplitPane.HORIZONTAL_SPLIT);
      addPane(root, panes, DockContext.DOCK_SIDE_WEST, centerSide);
      if (middle.getPaneCount() > 0)
      {
        root.add(middle);
      }
      addPane(root, panes, DockContext.DOCK_SIDE_EAST, centerSide);
      workspace.add(root, BorderLayout.CENTER);
    }
    workspace.validate();
    workspace.repaint();
  }

  private static void addPane(ContainerContainer target, Map<Integer, JComponent> panes, int side, int skipSide)
  {
    if (side == skipSide && skipSide != -1)
    {
      return;
    }
    JComponent pane = panes.get(side);
    if (pane != null && pane.getParent() == null)
    {
      target.add(pane);
    }
  }

  private JComponent createGroupPane(int side, List<DockableFrame> group, boolean center)
  {
    JComponent pane;
    if (group.size() == 1)
    {
      pane = new JPanel(new BorderLayout());
      pane.add(group.get(0), BorderLayout.CENTER);
    }
    else
    {
      final JideTabbedPane tabs = new JideTabbedPane();
      tabs.setCloseAction(new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          Component c = tabs.getSelectedComponent();
          if (c instanceof DockableFrame && ((DockableFrame) c).isHidable())
          {
            ((DockableFrame) c).close();
          }
        }
      });
      if (tabbedPaneCustomizer != null)
      {
        tabbedPaneCustomizer.customize(tabs);
      }
      for (DockableFrame frame : group)
      {
        tabs.addTab(frame.getTabTitle(), frame.getFrameIcon(), frame);
        tabs.setTabClosableAt(tabs.getTabCount() - 1, frame.isHidable());
      }
      pane = tabs;
    }
    if (!center)
    {
      int w = 0;
      int h = 0;
      for (DockableFrame frame : group)
      {
        w = Math.max(w, frame.getContext().getDockedWidth());
        h = Math.max(h, frame.getContext().getDockedHeight());
      }
      if (w > 0 && h > 0)
      {
        boolean horizontal = side == DockContext.DOCK_SIDE_WEST || side == DockContext.DOCK_SIDE_EAST;
        Dimension pref = pane.getPreferredSize();
        pane.setPreferredSize(horizontal ? new Dimension(w, pref.height) : new Dimension(pref.width, h));
      }
    }
    return pane;
  }

  public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
  {
    this.tabbedPaneCustomizer = customizer;
  }

  public void setFloatingContainerCustomizer(FloatingContainerCustomizer customizer)
  {
    this.floatingContainerCustomizer = customizer;
  }

  /**
   * In this stub this and the flags below are only stored and returned, unlike JIDE, which uses
   * them when it lays out, drags and saves frames.
   */
  public void setUseFrameState(boolean b)
  {
    this.useFrameState = b;
  }

  public boolean isUseFrameState()
  {
    return useFrameState;
  }

  public void setUseFrameBounds(boolean b)
  {
    this.useFrameBounds = b;
  }

  public boolean isUseFrameBounds()
  {
    return useFrameBounds;
  }

  public void setShowWorkspace(boolean b)
  {
    this.showWorkspace = b;
  }

  public boolean isShowWorkspace()
  {
    return showWorkspace;
  }

  public void setInitSplitPriority(int priority)
  {
    this.initSplitPriority = priority;
  }

  public int getInitSplitPriority()
  {
    return initSplitPriority;
  }

  public void setXmlFormat(boolean b)
  {
    this.xmlFormat = b;
  }

  public boolean isXmlFormat()
  {
    return xmlFormat;
  }

  public void setUsePref(boolean b)
  {
    this.usePref = b;
  }

  public boolean isUsePref()
  {
    return usePref;
  }

  public void setSideDockAllowed(boolean b)
  {
    this.sideDockAllowed = b;
  }

  public boolean isSideDockAllowed()
  {
    return sideDockAllowed;
  }

  public void setGroupAllowedOnSidePane(boolean b)
  {
    this.groupAllowedOnSidePane = b;
  }

  public boolean isGroupAllowedOnSidePane()
  {
    return groupAllowedOnSidePane;
  }

  public void setOutlineMode(int mode)
  {
    this.outlineMode = mode;
  }

  public int getOutlineMode()
  {
    return outlineMode;
  }

  public void setCrossDraggingAllowed(boolean b)
  {
    this.crossDraggingAllowed = b;
  }

  public boolean isCrossDraggingAllowed()
  {
    return crossDraggingAllowed;
  }

  public void setCrossDroppingAllowed(boolean b)
  {
    this.crossDroppingAllowed = b;
  }

  public boolean isCrossDroppingAllowed()
  {
    return crossDroppingAllowed;
  }
}
