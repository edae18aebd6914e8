// Stand-in for a commercial docking framework: empty implementation of the dockable frame listener.
package com.jidesoft.docking.event;

public class DockableFrameAdapter implements DockableFrameListener
{
  public void dockableFrameAdded(DockableFrameEvent e)
  {
  }

  public void dockableFrameRemoved(DockableFrameEvent e)
  {
  }

  public void dockableFrameShown(DockableFrameEvent e)
  {
  }

  public void dockableFrameHidden(DockableFrameEvent e)
  {
  }

  public void dockableFrameDocked(DockableFrameEvent e)
  {
  }

  public void dockableFrameFloating(DockableFrameEvent e)
  {
  }

  public void dockableFrameAutohidden(DockableFrameEvent e)
  {
  }

  public void dockableFrameMaximized(DockableFrameEvent e)
  {
  }

  public void dockableFrameActivated(DockableFrameEvent e)
  {
  }

  public void dockableFrameDeactivated(DockableFrameEvent e)
  {
  }
}
