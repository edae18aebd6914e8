/*
 * An item on a dashboard that carries a changeable key, its window location and dashboard
 * properties, and exposes its component for display.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

public interface DashboardElement {

  String getKey();

  void setKey(String key);

  void setGadget(Gadget gadget);

  GadgetComponent getComponent();

  WindowLocation getWindowLocation();

  DashboardProperties getDashboardProperties();

  void saveFrameData();

  void shutdown();
}
