// Stand-in for a commercial docking framework: the manager of the dockable frames of one holder.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideTabbedPane;

import java.util.List;

public interface DockingManager
{
  interface TabbedPaneCustomizer
  {
    void customize(JideTabbedPane tabbedPane);
  }

  interface FloatingContainerCustomizer
  {
    void customize(FloatingContainer floatingContainer);
  }

  void addFrame(DockableFrame frame);

  DockableFrame getFrame(String key);

  void removeFrame(String key);

  void removeFrame(String key, boolean keepPreviousState);

  void showFrame(String key);

  void showFrame(String key, boolean active);

  void hideFrame(String key);

  void activateFrame(String key);

  String getActiveFrameKey();

  List<String> getAllFrames();

  List<String> getAllFrameNames();

  void resetToDefault();

  void dispose();

  byte[] getLayoutRawData();

  void setLayoutRawData(byte[] data);

  void addDockableFrameListener(DockableFrameListener listener);

  void removeDockableFrameListener(DockableFrameListener listener);

  void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer);

  void setFloatingContainerCustomizer(FloatingContainerCustomizer customizer);

  void setUseFrameState(boolean b);

  void setUseFrameBounds(boolean b);

  void setShowWorkspace(boolean b);

  void setInitSplitPriority(int priority);

  void setXmlFormat(boolean b);

  void setUsePref(boolean b);

  void setSideDockAllowed(boolean b);

  void setGroupAllowedOnSidePane(boolean b);

  void setOutlineMode(int mode);

  void setCrossDraggingAllowed(boolean b);

  void setCrossDroppingAllowed(boolean b);
}
