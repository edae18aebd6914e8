// Stand-in for a commercial docking framework: floating container shown as a JWindow.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JWindow;

public class WindowFloatingContainer extends JWindow implements FloatingContainer
{
  private final DockingManager dockingManager;
  private final JPanel pane = new JPanel(new BorderLayout());
  private boolean resizable = true;

  public WindowFloatingContainer(DockingManager dockingManager, Window owner)
  {
    super(owner);
    this.dockingManager = dockingManager;
    getContentPane().add(pane, BorderLayout.CENTER);
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }

  public Container getFloatingPane()
  {
    return pane;
  }

  public void showContainer()
  {
    setVisible(true);
  }

  public void disposeContainer()
  {
    dispose();
  }

  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  public boolean isResizable()
  {
    return resizable;
  }
}
