// Stand-in for a commercial docking framework: a panel that holds dockable frames through its own docking manager.
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class DockableHolderPanel extends JPanel implements DockableHolder
{
  private final JPanel contentContainer = new JPanel();
  private DockingManager dockingManager;

  public DockableHolderPanel()
  {
    super(new BorderLayout());
    add(contentContainer, BorderLayout.CENTER);
  }

  /**
   * Subclasses may supply their own manager; it lays frames out in the given container.
   */
  protected DockingManager createDockingManager(RootPaneContainer container)
  {
    return new DefaultDockingManager(container, contentContainer);
  }

  public synchronized DockingManager getDockingManager()
  {
    if (dockingManager == null)
    {
      dockingManager = createDockingManager((RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, this));
    }
    return dockingManager;
  }

  /**
   * The panel into which the docked layout is built.
   */
  public JPanel getContentContainer()
  {
    return contentContainer;
  }
}
