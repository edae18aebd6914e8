// Stand-in for a commercial dashboard component: keeps the gadgets and shows their components on dashboards.
package com.jidesoft.dashboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GadgetManager
{
  private final Map<String, Gadget> gadgets = new LinkedHashMap<String, Gadget>();
  private final List<Dashboard> dashboards = new ArrayList<Dashboard>();
  private final List<GadgetListener> listeners = new CopyOnWriteArrayList<GadgetListener>();
  private boolean allowMultipleGadgetInstances = true;

  public void addDashboard(Dashboard dashboard)
  {
    if (!dashboards.contains(dashboard))
    {
      dashboards.add(dashboard);
    }
  }

  public List<Dashboard> getDashboards()
  {
    return dashboards;
  }

  public void removeAllDashboards()
  {
    for (Dashboard d : dashboards)
    {
      for (GadgetComponent gc : d.getGadgetComponents())
      {
        d.removeGadgetComponent(gc);
      }
    }
    dashboards.clear();
  }

  public void addGadget(Gadget gadget)
  {
    gadgets.put(gadget.getKey(), gadget);
    gadget.setGadgetManager(this);
    fire(GadgetEvent.GADGET_ADDED, gadget, null);
  }

  public Gadget getGadget(String key)
  {
    return gadgets.get(key);
  }

  public List<Gadget> getAllGadgets()
  {
    return new ArrayList<Gadget>(gadgets.values());
  }

  /**
   * Hides the gadget's components and drops it; false when the key is unknown.
   */
  public boolean removeGadget(String key)
  {
    Gadget gadget = gadgets.remove(key);
    if (gadget == null)
    {
      return false;
    }
    for (Dashboard d : dashboards)
    {
      for (GadgetComponent gc : d.getGadgetComponents())
      {
        if (gc.getGadget() == gadget)
        {
          d.removeGadgetComponent(gc);
          gadget.disposeGadgetComponent(gc);
        }
      }
    }
    fire(GadgetEvent.GADGET_REMOVED, gadget, null);
    return true;
  }

  public void showGadget(Gadget gadget)
  {
    if (gadget == null || dashboards.isEmpty())
    {
      return;
    }
    showGadget(gadget, dashboards.get(0), 0, -1);
  }

  public void showGadget(Gadget gadget, Dashboard dashboard, int column, int row)
  {
    if (gadget == null)
    {
      return;
    }
    addDashboard(dashboard);
    if (!gadgets.containsKey(gadget.getKey()))
    {
      addGadget(gadget);
    }
    GadgetComponent gc = gadget.createGadgetComponent();
    if (gc == null)
    {
      return;
    }
    if (!allowMultipleGadgetInstances)
    {
      for (Dashboard d : dashboards)
      {
        d.removeGadgetComponent(gc);
      }
    }
    gc.setGadget(gadget);
    dashboard.addGadgetComponent(gc, column, row);
    fire(GadgetEvent.GADGET_COMPONENT_SHOWN, gadget, gc);
  }

  public void hideGadgetComponent(GadgetComponent gc)
  {
    if (gc == null)
    {
      return;
    }
    boolean removed = false;
    for (Dashboard d : dashboards)
    {
      removed |= d.removeGadgetComponent(gc);
    }
    if (removed)
    {
      fire(GadgetEvent.GADGET_COMPONENT_HIDDEN, gc.getGadget(), gc);
    }
  }

  public boolean isAllowMultipleGadgetInstances()
  {
    return allowMultipleGadgetInstances;
  }

  public void setAllowMultipleGadgetInstances(boolean allow)
  {
    this.allowMultipleGadgetInstances = allow;
  }

  public void addGadgetListener(GadgetListener l)
  {
    listeners.add(l);
  }

  public void removeGadgetListener(GadgetListener l)
  {
    listeners.remove(l);
  }

  private void fire(int id, Gadget gadget, GadgetComponent gc)
  {
    GadgetEvent e = new GadgetEvent(this, id, gadget, gc);
    for (GadgetListener l : listeners)
    {
      l.eventHappened(e);
    }
  }
}
