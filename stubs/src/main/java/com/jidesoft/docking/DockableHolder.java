// Stand-in for a commercial docking framework (dockable frames in a window): a holder that owns one docking manager.
package com.jidesoft.docking;

public interface DockableHolder
{
  DockingManager getDockingManager();
}
