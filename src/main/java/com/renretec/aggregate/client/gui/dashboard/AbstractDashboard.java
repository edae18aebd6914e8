/*
 * Common add and remove logic for dashboards. Adding an element first removes any element with the
 * same key. If that removal is refused, the new element gets a timestamped key instead. Subclasses
 * supply the actual insertion and removal.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.DmfComponent;

public abstract class AbstractDashboard extends DmfComponent implements ClientDashboard {

  /**
   * Set only while addElement runs, so subclasses can tell the removal of a replaced element apart
   * from an ordinary removal.
   */
  private boolean addingElement;

  protected abstract void addElementImpl(DashboardElement element, boolean activate);

  protected abstract boolean removeElementImpl(String key, boolean removeIfHidden);

  @Override
  public void addElement(DashboardElement element, boolean activate) {
    addingElement = true;
    try {
      if (!removeElement(element.getKey())) {
        // Example: a refused removal of "chart" gives "chart_" plus the current milliseconds, so
        // the old and new elements can coexist.
        String newKey = element.getKey() + "_" + System.currentTimeMillis();
        element.setKey(newKey);
      }

      addElementImpl(element, activate);
    } finally {
      addingElement = false;
    }
  }

  @Override
  public boolean removeElement(String key) {
    return removeElement(key, true);
  }

  @Override
  public boolean removeElement(String key, boolean removeIfHidden) {
    return removeElementImpl(key, removeIfHidden);
  }

  protected boolean isAddingElement() {
    return addingElement;
  }

  @Override
  public ClientDashboard createNestedDashboard(String key, DashboardProperties dp, WindowLocation wl) {
    ClientDashboard dashboard = DashboardHelper.createDashboard(key, dp, null, null);
    DashboardFrame sf = new DashboardFrame(key, dp.getDescription(), wl, dp, dashboard.getHolder(), true, false, null);
    addElement(sf, true);
    return dashboard;
  }

}
