// Stand-in for a commercial docking framework: listener of the state changes of dockable frames.
package com.jidesoft.docking.event;

import java.util.EventListener;

public interface DockableFrameListener extends EventListener
{
  void dockableFrameAdded(DockableFrameEvent e);

  void dockableFrameRemoved(DockableFrameEvent e);

  void dockableFrameShown(DockableFrameEvent e);

  void dockableFrameHidden(DockableFrameEvent e);

  void dockableFrameDocked(DockableFrameEvent e);

  void dockableFrameFloating(DockableFrameEvent e);

  void dockableFrameAutohidden(DockableFrameEvent e);

  void dockableFrameMaximized(DockableFrameEvent e);

  void dockableFrameActivated(DockableFrameEvent e);

  void dockableFrameDeactivated(DockableFrameEvent e);
}
