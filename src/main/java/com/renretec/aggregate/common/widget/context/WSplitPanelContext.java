/*
 * Declares the variables of a split panel's context: orientation, resize weight, divider location
 * and divider size. It extends the context for holders of dependent containers, so the inherited
 * variables come first in createVariableDefinitions. Orientation gets a selection list in the
 * static block.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JSplitPane;

/**
 * Context of a split panel: two frames divided horizontally or vertically, the place and size of
 * the divider and how extra space is shared.
 */
public class WSplitPanelContext extends WDependentContainersHolderContext<WComponentContext, WSplitPanel>
{
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1);
  public static final TableFormat VFT_RESIZE_WEIGHT = new TableFormat(1, 1, "<resizeWeight><F><A=0.5><V=<L=0 1>>");
  public static final TableFormat VFT_DIVIDER_LOCATION = new TableFormat(1, 1, "<dividerLocation><I><A=71>");
  public static final TableFormat VFT_DIVIDER_SIZE = new TableFormat(1, 1, "<dividerSize><I><A=5><V=<L=0 100>>");
  
  static
  {
    // The keys here are JSplitPane constants, where HORIZONTAL_SPLIT is 1 and VERTICAL_SPLIT is 0.
    // That is the reverse of the SwingConstants values the slider uses, so a stored 1 means
    // horizontal here but vertical on a slider.
    FieldFormat<Integer> orientation = FieldFormat.create("<orientation><I><A=" + JSplitPane.HORIZONTAL_SPLIT + ">");
    Map<Integer, String> orientations = new LinkedHashMap<Integer, String>();
    orientations.put(JSplitPane.HORIZONTAL_SPLIT, Res.get().getString("wHorizontal"));
    orientations.put(JSplitPane.VERTICAL_SPLIT, Res.get().getString("wVertical"));
    orientation.setSelectionValues(orientations);
    // The field goes into VFT_ORIENTATION only after its selection values are set.
    VFT_ORIENTATION.addField(orientation);
  }
  
  public WSplitPanelContext(WSplitPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // All four properties use the plain overload, without the extra arguments given to value
    // properties elsewhere.
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("resizeWeight", Res.get().getString("wResizeWeight"), VFT_RESIZE_WEIGHT);
    addComponentPropertyDefinition("dividerLocation", Res.get().getString("wDividerLocation"), VFT_DIVIDER_LOCATION);
    addComponentPropertyDefinition("dividerSize", Res.get().getString("wDividerSize"), VFT_DIVIDER_SIZE);
  }
}
