// Stand-in for a commercial docking framework: a window that holds frames taken out of the docked layout.
package com.jidesoft.docking;

import java.awt.Container;

public interface FloatingContainer
{
  DockingManager getDockingManager();

  void setResizable(boolean resizable);

  boolean isResizable();

  /**
   * Panel in which the floating frames are placed.
   */
  Container getFloatingPane();

  void showContainer();

  void disposeContainer();
}
