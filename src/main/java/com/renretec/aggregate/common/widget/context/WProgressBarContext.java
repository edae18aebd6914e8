/*
 * Declares a progress bar's properties: its value, minimum, maximum, whether a string is painted,
 * and a horizontal or vertical orientation keyed by SwingConstants values. The orientation format
 * is filled in the static block; the others are built inline. createVariableDefinitions chains to
 * the base definitions and registers each format under the literal name used in its format string.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WProgressBar;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.SwingConstants;

/**
 * Context of a progress bar: its value, range and orientation.
 */
public class WProgressBarContext extends WAbstractContext<WComponentContext, WProgressBar>
{
  /**
   * The A= entries of value, minimum and maximum are 0, 0 and 100.
   */
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><I><A=0>");
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><I><A=0>");
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><I><A=100>");
  public static final TableFormat VFT_STRING_PAINTED = new TableFormat(1, 1, "<stringPainted><B><A=0>");
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1);
  
  static
  {
    // The A= entry is SwingConstants.HORIZONTAL, the first key in the map below.
    FieldFormat<Integer> orientation = FieldFormat.create("<orientation><I><A=" + SwingConstants.HORIZONTAL + ">");
    // A LinkedHashMap keeps horizontal listed before vertical.
    Map<Integer, String> orientations = new LinkedHashMap<Integer, String>();
    orientations.put(SwingConstants.HORIZONTAL, Res.get().getString("wHorizontal"));
    orientations.put(SwingConstants.VERTICAL, Res.get().getString("wVertical"));
    orientation.setSelectionValues(orientations);
    VFT_ORIENTATION.addField(orientation);
  }
  
  public WProgressBarContext(WProgressBar component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // value alone is registered through the longer overload with null and true.
    addComponentPropertyDefinition("value", Cres.get().getString("value"), VFT_VALUE, null, true);
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("stringPainted", Res.get().getString("wStringPainted"), VFT_STRING_PAINTED);
  }
}
