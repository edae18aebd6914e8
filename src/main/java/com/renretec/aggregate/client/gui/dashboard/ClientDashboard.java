/*
 * Contract for a dashboard: a keyed container of named elements that can be added, replaced,
 * shown, hidden or removed. Elements can themselves hold dashboards, which forms a tree with one
 * key per level, and getHolder gives the component to embed.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.DmfComponent;

import java.util.List;

public interface ClientDashboard {

  // Overview

  String getKey();

  DmfComponent getHolder();

  boolean isScrollable();

  // Control

  void dispose();

  void resetLayout();

  // Elements

  List<String> getElementNames();

  DashboardElement getElement(String key);

  boolean removeElement(String key);

  boolean removeElement(String key, boolean removeIfHidden);

  void addElement(DashboardElement element, boolean activate);

  void showElement(String key);

  void hideElement(String key);

  ClientDashboard getNestedDashboard(String key);

  ClientDashboard createNestedDashboard(String key, DashboardProperties dp, WindowLocation wl);
}
