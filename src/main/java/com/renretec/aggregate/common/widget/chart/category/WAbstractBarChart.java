/*
 * Exposes the JFreeChart BarRenderer behind a category chart as bean-style properties. Each getter
 * reads from the renderer. Each setter reads the prior value, writes the new one to the renderer,
 * then fires a property change under a V_ constant name. No property state is kept in this class,
 * so the renderer is the only source of truth. If the subclass's renderer is not a BarRenderer,
 * every accessor fails at the cast in getBarRenderer.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarPainter;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.GradientBarPainter;

public abstract class WAbstractBarChart extends WCategoryItemRendererChart
{
  /**
   * Property names used both as firePropertyChange keys here and as descriptor names by
   * WAbstractBarChartContext. Renaming one breaks the link between editor and event.
   */
  public static final String V_ITEM_MARGIN = "itemMargin";
  public static final String V_DRAW_BAR_OUTLINE = "drawBarOutline";
  public static final String V_MAXIMUM_BAR_WIDTH = "maximumBarWidth";
  public static final String V_MINIMUM_BAR_LENGTH = "minimumBarLength";
  public static final String V_ITEM_LABEL_POSITION_FALLBACK = "itemLabelPositionFallback";
  public static final String V_BASE = "base";
  public static final String V_INCLUDE_BASE_IN_RANGE = "includeBaseInRange";
  public static final String V_BAR_PAINTER = "barPainter";
  public static final String V_SHADOWS_VISIBLE = "shadowsVisible";
  public static final String V_SHADOW_PAINT = "shadowPaint";
  public static final String V_SHADOW_X_OFFSET = "shadowXOffset";  
  public static final String V_SHADOW_Y_OFFSET = "shadowYOffset";
  
  public WAbstractBarChart(String name, String key, Class contextType, String description, String iconId, String helpId) {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  /**
   * After the parent setup, the renderer's painter is replaced with a GradientBarPainter whose
   * three arguments are all zero. A later setBarPainter call overrides it.
   */
  protected void init() {
    super.init();
    getBarRenderer().setBarPainter(new GradientBarPainter(0.0, 0.0, 0.0));
  }

  /**
   * Casts on every call instead of caching, so it always reflects whatever renderer getRenderer
   * currently returns.
   */
  public BarRenderer getBarRenderer() {
    return (BarRenderer) getRenderer();
  }

  public BarPainter getBarPainter() {
    return getBarRenderer().getBarPainter();
  }

  /**
   * Every setter below follows the same order: read the old value, write to the renderer, then
   * fire. Listeners therefore see the new value already applied. Primitive old values are
   * autoboxed into Object for the event.
   */
  public void setBarPainter(BarPainter value) {
    Object o = getBarRenderer().getBarPainter();
    getBarRenderer().setBarPainter(value);
    firePropertyChange(V_BAR_PAINTER, o, value);
  }

  public double getBase() {
    return getBarRenderer().getBase();
  }

  public void setBase(double value) {
    Object o = getBarRenderer().getBase();
    getBarRenderer().setBase(value);
    firePropertyChange(V_BASE, o, value);
  }

  public boolean isDrawBarOutline() {
    return getBarRenderer().isDrawBarOutline();
  }

  public void setDrawBarOutline(boolean value) {
    Object o = getBarRenderer().isDrawBarOutline();
    getBarRenderer().setDrawBarOutline(value);
    firePropertyChange(V_DRAW_BAR_OUTLINE, o, value);
  }

  public boolean getIncludeBaseInRange() {
    return getBarRenderer().getIncludeBaseInRange();
  }

  public void setIncludeBaseInRange(boolean value) {
    Object o = getBarRenderer().getIncludeBaseInRange();
    getBarRenderer().setIncludeBaseInRange(value);
    firePropertyChange(V_INCLUDE_BASE_IN_RANGE, o, value);
  }

  public double getItemMargin() {
    return getBarRenderer().getItemMargin();
  }

  public void setItemMargin(double value) {
    Object o = getBarRenderer().getItemMargin();
    getBarRenderer().setItemMargin(value);
    firePropertyChange(V_ITEM_MARGIN, o, value);
  }

  public double getMaximumBarWidth() {
    return getBarRenderer().getMaximumBarWidth();
  }

  public void setMaximumBarWidth(double value) {
    Object o = getBarRenderer().getMaximumBarWidth();
    getBarRenderer().setMaximumBarWidth(value);
    firePropertyChange(V_MAXIMUM_BAR_WIDTH, o, value);
  }

  public double getMinimumBarLength() {
    return getBarRenderer().getMinimumBarLength();
  }

  public void setMinimumBarLength(double value) {
    Object o = getBarRenderer().getMinimumBarLength();
    getBarRenderer().setMinimumBarLength(value);
    firePropertyChange(V_MINIMUM_BAR_LENGTH, o, value);
  }

  public ItemLabelPositionProperties getItemLabelPositionFallback() {
    // Returns a fresh ItemLabelPositionProperties built from both fallback positions, so editing
    // the returned object does not change the renderer.
    return new ItemLabelPositionProperties(getBarRenderer().getPositiveItemLabelPositionFallback(), getBarRenderer().getNegativeItemLabelPositionFallback());
  }

  /**
   * Writes both the positive and negative fallbacks, but the reported old value is only the
   * positive position, while the new value is the whole pair. A null argument throws
   * NullPointerException before anything is written.
   */
  public void setItemLabelPositionFallback(ItemLabelPositionProperties value) {
    Object o = getBarRenderer().getPositiveItemLabelPositionFallback();
    getBarRenderer().setPositiveItemLabelPositionFallback(value.getPositiveItemLabelPosition());
    getBarRenderer().setNegativeItemLabelPositionFallback(value.getNegativeItemLabelPosition());
    firePropertyChange(V_ITEM_LABEL_POSITION_FALLBACK, o, value);
  }

  public Paint getShadowPaint() {
    return getBarRenderer().getShadowPaint();
  }

  public void setShadowPaint(Paint value) {
    Object o = getBarRenderer().getShadowPaint();
    getBarRenderer().setShadowPaint(value);
    firePropertyChange(V_SHADOW_PAINT, o, value);
  }

  public double getShadowXOffset() {
    return getBarRenderer().getShadowXOffset();
  }

  public void setShadowXOffset(double value) {
    Object o = getBarRenderer().getShadowXOffset();
    getBarRenderer().setShadowXOffset(value);
    firePropertyChange(V_SHADOW_X_OFFSET, o, value);
  }

  public double getShadowYOffset() {
    return getBarRenderer().getShadowYOffset();
  }

  public void setShadowYOffset(double value) {
    Object o = getBarRenderer().getShadowYOffset();
    getBarRenderer().setShadowYOffset(value);
    firePropertyChange(V_SHADOW_Y_OFFSET, o, value);
  }

  public boolean getShadowsVisible() {
    return getBarRenderer().getShadowsVisible();
  }

  /**
   * The renderer's setter is named setShadowVisible, while its getter is getShadowsVisible.
   */
  public void setShadowsVisible(boolean value) {
    Object o = getBarRenderer().getShadowsVisible();
    getBarRenderer().setShadowVisible(value);
    firePropertyChange(V_SHADOWS_VISIBLE, o, value);
  }
}
