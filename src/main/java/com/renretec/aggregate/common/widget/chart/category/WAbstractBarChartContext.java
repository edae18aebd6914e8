/*
 * Describes the editable bar-renderer properties of a bar chart for the widget property editor.
 * The format constants give each value's field type. addBarProperties registers them through
 * addBarPD under WAbstractBarChart's V_ names, the same names that chart fires in its
 * property-change events. addRendererProperties adds these bar entries after the parent's renderer
 * entries.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCBarPainter;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;

public abstract class WAbstractBarChartContext extends WCategoryItemRendererContext {
  /**
   * In every format here, the field name in the string equals the property name of the
   * WAbstractBarChart constant it is paired with in addBarProperties. For example, itemMargin goes
   * with V_ITEM_MARGIN.
   */
  public static final TableFormat VFT_ITEM_MARGIN = new TableFormat(1, 1, "<itemMargin><F><V=<L=0 0.99999>>");
  public static final TableFormat VFT_DRAW_BAR_OUTLINE = new TableFormat(1, 1, "<drawBarOutline><B>");
  public static final TableFormat VFT_MAXIMUM_BAR_WIDTH = new TableFormat(1, 1, "<maximumBarWidth><F>");
  public static final TableFormat VFT_MAXIMUM_BAR_LENGTH = new TableFormat(1, 1, "<minimumBarLength><F>");
  public static final TableFormat VFT_BASE = new TableFormat(1, 1, "<base><F>");
  public static final TableFormat VFT_INCLUDE_BASE_IN_RANGE = new TableFormat(1, 1, "<includeBaseInRange><B>");
  
  public static final TableFormat VFT_SHADOWS_VISIBLE = new TableFormat(1, 1, "<shadowsVisible><B>");
  public static final TableFormat VFT_SHADOW_X_OFFSET = new TableFormat(1, 1, "<shadowXOffset><F>");
  public static final TableFormat VFT_SHADOW_Y_OFFSET = new TableFormat(1, 1, "<shadowYOffset><F>");

  public WAbstractBarChartContext(WCategoryItemRendererChart component, WidgetTemplate widget) {
    super(component, widget);
  }

  /**
   * The parent registers its renderer descriptors first, and the bar descriptors follow.
   */
  public void addRendererProperties() {
    super.addRendererProperties();
    addBarProperties();
  }

  /**
   * Registers twelve descriptors, each pairing a V_ name with a label looked up in Res and a
   * format. The bar painter and shadow paint take their formats from converter classes. The
   * fallback position and shadow paint entries also get help ids.
   */
  public void addBarProperties() {
    addBarPD(WAbstractBarChart.V_DRAW_BAR_OUTLINE, Res.get().getString("chDrawBarOutline"), VFT_DRAW_BAR_OUTLINE);
    addBarPD(WAbstractBarChart.V_ITEM_MARGIN, Res.get().getString("chItemMargin"), VFT_ITEM_MARGIN);
    addBarPD(WAbstractBarChart.V_MAXIMUM_BAR_WIDTH, Res.get().getString("chMaximumBarWidth"), VFT_MAXIMUM_BAR_WIDTH);
    // VFT_MAXIMUM_BAR_LENGTH is the format whose field is minimumBarLength, so it matches
    // V_MINIMUM_BAR_LENGTH despite the constant's name.
    addBarPD(WAbstractBarChart.V_MINIMUM_BAR_LENGTH, Res.get().getString("chMinimumBarLength"), VFT_MAXIMUM_BAR_LENGTH);
    addBarPD(WAbstractBarChart.V_ITEM_LABEL_POSITION_FALLBACK, Res.get().getString("chItemLabelPositionFallback"), ItemLabelPositionProperties.FORMAT).setHelpId("ls_widgets_charts_item_label_position");
    addBarPD(WAbstractBarChart.V_BASE, Res.get().getString("chBase"), VFT_BASE);
    addBarPD(WAbstractBarChart.V_INCLUDE_BASE_IN_RANGE, Res.get().getString("chIncludeBaseInRange"), VFT_INCLUDE_BASE_IN_RANGE);
    addBarPD(WAbstractBarChart.V_BAR_PAINTER, Res.get().getString("chBarPainter"), FCBarPainter.FORMAT);
    addBarPD(WAbstractBarChart.V_SHADOWS_VISIBLE, Res.get().getString("chShadowsVisible"), VFT_SHADOWS_VISIBLE);
    addBarPD(WAbstractBarChart.V_SHADOW_PAINT, Res.get().getString("chShadowPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addBarPD(WAbstractBarChart.V_SHADOW_X_OFFSET, Res.get().getString("chShadowXOffset"), VFT_SHADOW_X_OFFSET);
    addBarPD(WAbstractBarChart.V_SHADOW_Y_OFFSET, Res.get().getString("chShadowYOffset"), VFT_SHADOW_Y_OFFSET);
  }
}
