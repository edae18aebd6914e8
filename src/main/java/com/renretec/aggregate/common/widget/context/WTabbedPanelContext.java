/*
 * Declares the variables of a tabbed panel's context: the active tab, tab placement and tab layout
 * policy. The static block builds the placement and policy fields with their selection lists from
 * WTabbedPanel constants. createVariableDefinitions adds these after the variables inherited by
 * holders of dependent containers.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Context of a tabbed panel: the tab shown, where the tabs are placed and how they are laid out.
 */
public class WTabbedPanelContext extends WDependentContainersHolderContext<WComponentContext, WTabbedPanel>
{
  /**
   * The active tab is a string, and its variable name comes from WTabbedPanel.V_ACTIVE_TAB.
   */
  public static final TableFormat VFT_ACTIVE_TAB = new TableFormat(1, 1, "<" + WTabbedPanel.V_ACTIVE_TAB + "><S><F=N>");
  public static final TableFormat VFT_TAB_PLACEMENT = new TableFormat(1, 1);
  public static final TableFormat VFT_TAB_LAYOUT_POLICY = new TableFormat(1, 1);
  
  static
  {
    // The WTabbedPanel constant is spliced into the format string, so the field name and the
    // component property name match.
    FieldFormat<Integer> placement = FieldFormat.create("<" + WTabbedPanel.V_TAB_PLACEMENT + "><I><A=" + WTabbedPanel.TAB_PLACEMENT_TOP + ">");
    Map<Integer, String> placements = new LinkedHashMap<Integer, String>();
    // The LinkedHashMap keeps the choices in the order top, left, bottom, right.
    placements.put(WTabbedPanel.TAB_PLACEMENT_TOP, Cres.get().getString("wTop"));
    placements.put(WTabbedPanel.TAB_PLACEMENT_LEFT, Cres.get().getString("wLeft"));
    placements.put(WTabbedPanel.TAB_PLACEMENT_BOTTOM, Cres.get().getString("wBottom"));
    placements.put(WTabbedPanel.TAB_PLACEMENT_RIGHT, Cres.get().getString("wRight"));
    placement.setSelectionValues(placements);
    VFT_TAB_PLACEMENT.addField(placement);
    
    // The layout policy field is built the same way, also keyed by WTabbedPanel constants.
    FieldFormat<Integer> policy = FieldFormat.create("<" + WTabbedPanel.V_LAYOUT_POLICY + "><I><A=" + WTabbedPanel.LAYOUT_POLICY_WRAP + ">");
    Map<Integer, String> policies = new LinkedHashMap<Integer, String>();
    policies.put(WTabbedPanel.LAYOUT_POLICY_WRAP, Res.get().getString("wWrap"));
    policies.put(WTabbedPanel.LAYOUT_POLICY_SCROLL, Res.get().getString("wScroll"));
    policy.setSelectionValues(policies);
    VFT_TAB_LAYOUT_POLICY.addField(policy);
  }
  
  public WTabbedPanelContext(WTabbedPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // The active tab is the only one of the three registered with the extra null and true
    // arguments.
    addComponentPropertyDefinition(WTabbedPanel.V_ACTIVE_TAB, Res.get().getString("wActiveTab"), VFT_ACTIVE_TAB, null, true);
    addComponentPropertyDefinition(WTabbedPanel.V_TAB_PLACEMENT, Res.get().getString("wTabPlacement"), VFT_TAB_PLACEMENT);
    addComponentPropertyDefinition(WTabbedPanel.V_LAYOUT_POLICY, Res.get().getString("wTabLayoutPolicy"), VFT_TAB_LAYOUT_POLICY);
  }
}
