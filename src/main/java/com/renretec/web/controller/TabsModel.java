/*
 * Holds a list of tabs and the active index, and splits the list around it for display into tabs
 * before, the active component and tabs after.
 */
package com.renretec.web.controller;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TabsModel<T> {
  
  private int activeTab;
  private List<T> tabs = new LinkedList<T>();
  
  public int getActiveTab() {
    return activeTab;
  }
  
  public void setActiveTab(int activeTab) {
    // Out-of-range values are logged and ignored, keeping the old index; with 3 tabs, 3 and -1 are
    // rejected.
    if(activeTab >= tabs.size() || activeTab < 0) {
      Logger.getLogger("ag.web").warn("Unexpected activeTab value received: " + activeTab + " when tabs count is " + tabs.size());
      return;
    }
    
    this.activeTab = activeTab;
  }
  
  public List<T> getTabs() {
    return Collections.unmodifiableList(tabs);
  }
  
  public List<T> getDirectTabs() {
    return tabs;
  }
  
  public void setTabs(List<T> tabs) {
    this.tabs = tabs;
  }
  
  /**
   * With 4 tabs and activeTab 2 this gives tabs 0 and 1, and getAfterActiveTabs gives tab 3.
   */
  public List<T> getBeforeActiveTabs() {
    List<T> list = new LinkedList<T>();
    
    for(int i=0; i<activeTab; i++) {
      list.add(tabs.get(i));
    }
    
    return list;
  }
  
  public List<T> getAfterActiveTabs() {
    List<T> list = new LinkedList<T>();
    
    for(int i=activeTab+1; i<tabs.size(); i++) {
      list.add(tabs.get(i));
    }
    
    return list;
  }
  
  /**
   * Returns <code>null</code> if no tabs are defined.
   */
  public T getActiveTabComponent() {
    if(tabs.size() == 0) {
      return null;
    }
    
    // setTabs does not check activeTab, so it can fall out of range; the first tab is returned
    // then.
    if(activeTab < 0 || activeTab >= tabs.size()) {
      return tabs.get(0);
    }
    
    return tabs.get(activeTab);
  }
}
