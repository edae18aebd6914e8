/*
 * Declares the variables of a slider component's context: value, range, orientation, tick spacing,
 * painting flags and custom labels. The formats are static and shared by every slider;
 * createVariableDefinitions adds them after the inherited variables. Orientation gets its
 * selection list in the static block.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSlider;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.SwingConstants;

/**
 * Context of a slider: its value and range, its ticks and labels.
 */
public class WSliderContext extends WAbstractContext<WComponentContext, WSlider>
{
  public static final String V_VALUE = "value";
  
  /**
   * The value format is built from V_VALUE, so the variable name and the field name stay the same.
   */
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<" + V_VALUE + "><I>");
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><I><A=0>");
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><I><A=100>");
  public static final TableFormat VFT_MINOR_TICK_SPACING = new TableFormat(1, 1, "<minorTickSpacing><I><A=0>");
  public static final TableFormat VFT_MAJOR_TICK_SPACING = new TableFormat(1, 1, "<majorTickSpacing><I><A=0>");
  public static final TableFormat VFT_PAINT_TRACK = new TableFormat(1, 1, "<paintTrack><B><A=1>");
  public static final TableFormat VFT_PAINT_TICKS = new TableFormat(1, 1, "<paintTicks><B><A=0>");
  public static final TableFormat VFT_PAINT_LABELS = new TableFormat(1, 1, "<paintLabels><B><A=0>");
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1);
  /**
   * Custom labels use a two-field map format from createMapFormat: an integer value paired with
   * its label text, both with localized descriptions.
   */
  public static final TableFormat VFT_CUSTOM_LABELS = createMapFormat(FieldFormat.create("<value><I><D=" + Cres.get().getString("value") + ">"),
      FieldFormat.create("<label><S><D=" + Res.get().getString("wLabel") + ">"));
  
  static
  {
    // Built in the static block because the orientation field needs a map of selection values,
    // which a format string cannot hold.
    FieldFormat<Integer> orientation = FieldFormat.create("<orientation><I><A=" + SwingConstants.HORIZONTAL + ">");
    Map<Integer, String> orientations = new LinkedHashMap<Integer, String>();
    // SwingConstants.HORIZONTAL is 0 and VERTICAL is 1; the LinkedHashMap lists them in that
    // order.
    orientations.put(SwingConstants.HORIZONTAL, Res.get().getString("wHorizontal"));
    orientations.put(SwingConstants.VERTICAL, Res.get().getString("wVertical"));
    orientation.setSelectionValues(orientations);
    VFT_ORIENTATION.addField(orientation);
  }
  
  public WSliderContext(WSlider component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Value is the only slider property registered with the extra null and true arguments.
    addComponentPropertyDefinition(V_VALUE, Cres.get().getString("value"), VFT_VALUE, null, true);
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("minorTickSpacing", Res.get().getString("wMinorTickSpacing"), VFT_MINOR_TICK_SPACING);
    addComponentPropertyDefinition("majorTickSpacing", Res.get().getString("wMajorTickSpacing"), VFT_MAJOR_TICK_SPACING);
    addComponentPropertyDefinition("paintTrack", Res.get().getString("wPaintTrack"), VFT_PAINT_TRACK);
    addComponentPropertyDefinition("paintTicks", Res.get().getString("wPaintTicks"), VFT_PAINT_TICKS);
    addComponentPropertyDefinition("paintLabels", Res.get().getString("wPaintLabels"), VFT_PAINT_LABELS);
    addComponentPropertyDefinition("customLabels", Res.get().getString("wCustomLabels"), VFT_CUSTOM_LABELS);
  }
}
