/*
 * Declares the variables of a tab in a tabbed panel: title and icon use formats from this class,
 * while tooltip, colors and enabled state reuse the VFT_ formats inherited from the superclass.
 * All are added after the variables every dependent container has.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;

/**
 * Context of a tab of a tabbed panel: its title, icon, tooltip, colors and state, besides the
 * variables every dependent container has.
 */
public class WTabbedPanelTabContext extends WDependentContainerContext<WComponentContext, WTabbedPanelTab>
{
  public static final TableFormat VFT_TITLE = new TableFormat(1, 1, "<title><S><F=N>");
  public static final TableFormat VFT_ICON = new TableFormat(1, 1, "<icon><A><F=N><E=image>");
  
  public WTabbedPanelTabContext(WTabbedPanelTab component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("title", Cres.get().getString("title"), VFT_TITLE);
    // The icon variable name comes from WTabbedPanelTab.V_ICON, while the other names are literals
    // matching the field names in their formats.
    addComponentPropertyDefinition(WTabbedPanelTab.V_ICON, Cres.get().getString("icon"), VFT_ICON);
    // These four formats are not declared here; they come from the superclass hierarchy.
    addComponentPropertyDefinition("toolTipText", Cres.get().getString("wToolTip"), VFT_TOOL_TIP_TEXT);
    addComponentPropertyDefinition("foreground", Cres.get().getString("wForeground"), VFT_FOREGROUND);
    addComponentPropertyDefinition("background", Cres.get().getString("wBackground"), VFT_BACKGROUND);
    addComponentPropertyDefinition("enabled", Cres.get().getString("wEnabled"), VFT_ENABLED);
  }
}
