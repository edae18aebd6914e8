/*
 * Replaces the inherited index variable of a dependent container with a depth variable for one
 * layer of a layered panel.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;

/**
 * Context of a layer of a layered panel: its depth orders it among the layers.
 */
public class WLayeredPanelLayerContext extends WDependentContainerContext<WComponentContext, WLayeredPanelLayer>
{
  /**
   * The L= limits are 1 and 2147483647, which is Integer.MAX_VALUE, so any positive int depth is
   * in range; the A= entry is 1.
   */
  public static final TableFormat VFT_DEPTH = new TableFormat(1, 1, "<depth><I><A=1><V=<L=1 2147483647>>");
  
  public WLayeredPanelLayerContext(WLayeredPanelLayer component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Done after super so the inherited index definition exists when it is removed; depth then
    // takes its place.
    removeVariableDefinition(V_INDEX);
    VariableDefinition vd = new VariableDefinition("depth", VFT_DEPTH, true, true, Res.get().getString("wDepth"), "default");
    addDefaultVariableDefinition(vd);
  }
}
