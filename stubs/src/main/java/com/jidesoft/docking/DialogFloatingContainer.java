// Stand-in for a commercial docking framework: floating container shown as a JDialog.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JDialog;

public class DialogFloatingContainer extends JDialog implements FloatingContainer
{
  private final DockingManager dockingManager;
  private final JPanel pane = new JPanel(new BorderLayout());
  private boolean resizable = true;

  public DialogFloatingContainer(DockingManager dockingManager, Window owner)
  {
    super(owner instanceof java.awt.Frame ? (java.awt.Frame) owner : null);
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

  @Override
  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
    super.setResizable(resizable);
  }

  @Override
  public boolean isResizable()
  {
    return resizable;
  }
}
