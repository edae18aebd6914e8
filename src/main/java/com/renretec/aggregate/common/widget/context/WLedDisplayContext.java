/*
 * Declares the properties of a LED dot display: its text, dot size and spacing, padding, the color
 * of unlit dots, and the shared text alignments. All formats are built inline at class load.
 * createVariableDefinitions chains to the base definitions and registers each format under the
 * same literal name as its field.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;
import com.renretec.aggregate.common.widget.component.WLedDisplay;

/**
 * Context of a LED display: its text, the size and spacing of its dots and the color of unlit dots.
 */
public class WLedDisplayContext extends WAbstractContext<WComponentContext, WLedDisplay>
{
  public static final TableFormat VFT_TEXT = new TableFormat(1, 1, "<text><S><F=N>");
  /**
   * Dot width and height are limited to 1 to 100, while the gaps below allow 0 to 100, so dots may
   * touch but never have zero size.
   */
  public static final TableFormat VFT_DOT_WIDTH = new TableFormat(1, 1, "<dotWidth><I><A=3><V=<L=1 100>>");
  public static final TableFormat VFT_DOT_HEIGHT = new TableFormat(1, 1, "<dotHeight><I><A=3><V=<L=1 100>>");
  public static final TableFormat VFT_HORIZONTAL_GAP = new TableFormat(1, 1, "<horizontalGap><I><A=1><V=<L=0 100>>");
  public static final TableFormat VFT_VERTICAL_GAP = new TableFormat(1, 1, "<verticalGap><I><A=1><V=<L=0 100>>");
  /**
   * This is the FCInsets.FORMAT object itself, so its fields are defined there.
   */
  public static final TableFormat VFT_PADDING = FCInsets.FORMAT;
  public static final TableFormat VFT_DOT_OFF_COLOR = new TableFormat(1, 1, "<dotOffColor><C><F=N>");
  
  public WLedDisplayContext(WLedDisplay component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Only text is registered through the longer overload with null and true.
    addComponentPropertyDefinition("text", Cres.get().getString("text"), VFT_TEXT, null, true);
    addComponentPropertyDefinition("dotWidth", Res.get().getString("wDotWidth"), VFT_DOT_WIDTH);
    addComponentPropertyDefinition("dotHeight", Res.get().getString("wDotHeight"), VFT_DOT_HEIGHT);
    addComponentPropertyDefinition("horizontalGap", Res.get().getString("wHorizontalGap"), VFT_HORIZONTAL_GAP);
    addComponentPropertyDefinition("verticalGap", Res.get().getString("wVerticalGap"), VFT_VERTICAL_GAP);
    addComponentPropertyDefinition("padding", Res.get().getString("wPadding"), VFT_PADDING);
    addComponentPropertyDefinition("dotOffColor", Res.get().getString("wDotOffColor"), VFT_DOT_OFF_COLOR);
    // Alignment definitions are shared objects from WTextComponentContext.
    addVariableDefinition(WTextComponentContext.HORIZONTAL_ALIGNMENT_VD);
    addVariableDefinition(WTextComponentContext.VERTICAL_ALIGNMENT_VD);
  }
}
