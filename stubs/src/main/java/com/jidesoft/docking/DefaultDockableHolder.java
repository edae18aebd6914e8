// Stand-in for a commercial docking framework: a top-level frame that holds dockable frames through its own docking manager.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class DefaultDockableHolder extends JFrame implements DockableHolder
{
  private final JPanel contentContainer = new JPanel();
  private DockingManager dockingManager;

  public DefaultDockableHolder() throws HeadlessException
  {
    this("");
  }

  public DefaultDockableHolder(String title) throws HeadlessException
  {
    super(title);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(contentContainer, BorderLayout.CENTER);
  }

  protected DockingManager createDockingManager()
  {
    return new DefaultDockingManager(this, contentContainer);
  }

  public synchronized DockingManager getDockingManager()
  {
    if (dockingManager == null)
    {
      dockingManager = createDockingManager();
    }
    return dockingManager;
  }

  @Override
  public void dispose()
  {
    if (dockingManager != null)
    {
      dockingManager.dispose();
    }
    super.dispose();
  }
}
