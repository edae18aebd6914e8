// Stand-in for a commercial docking framework: docking managers whose frames may be dragged between each other.
package com.jidesoft.docking;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DockingManagerGroup
{
  private final List<DockingManager> managers = new CopyOnWriteArrayList<DockingManager>();

  public void add(DockingManager manager)
  {
    if (manager != null && !managers.contains(manager))
    {
      managers.add(manager);
    }
  }

  public void remove(DockingManager manager)
  {
    managers.remove(manager);
  }

  public List<DockingManager> getDockingManagers()
  {
    return managers;
  }

  /**
   * The group member that holds a frame of this key, or null.
   */
  public DockingManager findDockingManager(String key)
  {
    for (DockingManager dm : managers)
    {
      if (dm.getFrame(key) != null)
      {
        return dm;
      }
    }
    return null;
  }
}
