/*
 * Describes a tabbed panel whose child containers are tabs. It holds the active tab's name, the
 * tab placement and the tab layout policy as properties, and reports each change through
 * firePropertyChange. Every add makes the tab with the highest index active, found by scanning the
 * children.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;

public class WTabbedPanel extends WDependentContainersHolder
{
  public static final String V_ACTIVE_TAB = "activeTab";
  public static final String V_TAB_PLACEMENT = "tabPlacement";
  public static final String V_LAYOUT_POLICY = "tabLayoutPolicy";
  
  /**
   * These are the same numbers Swing's SwingConstants uses for TOP, LEFT, BOTTOM and RIGHT.
   * setTabPlacement stores any int without checking it.
   */
  public static final int TAB_PLACEMENT_TOP = 1;
  public static final int TAB_PLACEMENT_LEFT = 2;
  public static final int TAB_PLACEMENT_BOTTOM = 3;
  public static final int TAB_PLACEMENT_RIGHT = 4;

  public final static int LAYOUT_POLICY_WRAP = 0;
  public final static int LAYOUT_POLICY_SCROLL = 1;

  private String activeTab;
  private int tabLayoutPolicy = LAYOUT_POLICY_WRAP;
  private int tabPlacement = TAB_PLACEMENT_TOP;
  
  public WTabbedPanel(String name)
  {
    super(name, "tabbedPanel", WTabbedPanelContext.class, Cres.get().getString("wTabbedPanel"), "gb_component_tabbedpane", "ls_widgets_tabbed_panel");
  }
  
  @Override
  public String getDependentContainersKey()
  {
    // WTabbedPanelTab passes this same key to its superclass, which ties the panel's dependent
    // containers to tabs.
    return "tab";
  }
  
  @Override
  public WTabbedPanel clone()
  {
    return (WTabbedPanel) super.clone();
  }
  
  public String getActiveTab()
  {
    return activeTab;
  }
  
  public void setActiveTab(String activeTab)
  {
    String oldAT = this.activeTab;
    this.activeTab = activeTab;
    firePropertyChange(V_ACTIVE_TAB, oldAT, activeTab);
  }
  
  public int getTabLayoutPolicy()
  {
    return tabLayoutPolicy;
  }
  
  public void setTabLayoutPolicy(int tabLayoutPolicy)
  {
    int oldLP = this.tabLayoutPolicy;
    this.tabLayoutPolicy = tabLayoutPolicy;
    firePropertyChange(V_LAYOUT_POLICY, oldLP, tabLayoutPolicy);
  }
  
  public int getTabPlacement()
  {
    return tabPlacement;
  }

  @Override
  public void add(WComponent component, WConstraints cs)
  {
    super.add(component, cs);
    // Runs after super.add, so the new child is already among the children. The active tab becomes
    // the highest-indexed tab, which need not be the one just added.
    setActiveTab(getTabWithMaxIndex().getName());
  }

  public void setTabPlacement(int tabPlacement)
  {
    int oldTP = this.tabPlacement;
    this.tabPlacement = tabPlacement;
    firePropertyChange(V_TAB_PLACEMENT, oldTP, tabPlacement);
  }

  public WTabbedPanelTab getTabWithMaxIndex()
  {
    // Needs at least one child, and every child must be a WTabbedPanelTab or the cast fails.
    WTabbedPanelTab child = (WTabbedPanelTab) getChildren().get(0);
    int maxIndex = child.getIndex();
    WTabbedPanelTab maxTab = child;
    for (int i = 1;i < getChildren().size(); i++)
    {
      child = (WTabbedPanelTab) getChildren().get(i);
      // The strict comparison keeps the first of equal indices: for indices 2, 5, 5 the tab at
      // position 1 is returned.
      if (maxIndex < child.getIndex())
      {
        maxIndex = child.getIndex();
        maxTab = child;
      }
    }
    return maxTab;
  }
}
