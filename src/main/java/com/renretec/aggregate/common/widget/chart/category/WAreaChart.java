/*
 * Category area chart that switches between a plain and a stacked area renderer. createPlot
 * creates both, and setRendererType reuses those same instances. The item label generator lives in
 * a memento field rather than on the renderer: init moves it off, and setBaseItemLabelsVisible
 * puts it back only when labels are made visible. Setters fire property changes under the V_ names
 * after applying the value.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.AreaRendererEndType;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;

public class WAreaChart extends WCategoryItemRendererChart {
  public static final String V_END_TYPE = "endType";
  public static final String V_RENDER_AS_PERCENTAGES = "renderAsPercentages";
  public static final String V_RENDERER_TYPE = "rendererType";
  
  public static final int AREA = 0;
  public static final int STACKED_AREA = 1;
  
  /**
   * Defaults to 0, which is AREA, matching the areaRenderer that createPlot installs.
   */
  private int rendererType;
  
  private AreaRenderer areaRenderer;
  private StackedAreaRenderer stackedAreaRenderer;
  private StandardCategoryItemLabelGenerator itemLabelGeneratorMemento;
  
  public WAreaChart(String name) {
    super(name, "areaChart", WAreaChartContext.class, Cres.get().getString("wAreaChart"), "gb_component_chart_area", "ls_widgets_charts_area");
  }

  /**
   * Gives the clone its own renderer copies and memento copy, so setRendererType and
   * setRenderAsPercentages on the clone act on copies, not on this chart's instances.
   * CloneNotSupportedException is rethrown as IllegalStateException.
   */
  @Override
  public WAreaChart clone() {
    WAreaChart clone = (WAreaChart) super.clone();
    try {
      clone.areaRenderer = (AreaRenderer) areaRenderer.clone();
      clone.stackedAreaRenderer = (StackedAreaRenderer) stackedAreaRenderer.clone();
      
      if (itemLabelGeneratorMemento != null) {
        clone.itemLabelGeneratorMemento = (StandardCategoryItemLabelGenerator) itemLabelGeneratorMemento.clone();
      }
      
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Moves the generator into the memento and clears it on the renderer, so labels stay undrawn
   * until setBaseItemLabelsVisible(true). A null generator passes the cast, but any other
   * generator type throws ClassCastException.
   */
  protected void init() {
    super.init();

    if (getRenderer() != null) {
      itemLabelGeneratorMemento = (StandardCategoryItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
      getRenderer().setBaseItemLabelGenerator(null);
    }
  }
  
  protected DataTable createDefaultSourceData () {
    return WLineChart.defaultSourceData();
  }
  
  /**
   * The cast holds for both renderers because StackedAreaRenderer extends AreaRenderer.
   */
  @Override
  public AreaRenderer getRenderer() {
    return (AreaRenderer) getPlot().getRenderer();
  }

  /**
   * A category margin of zero lets the areas span the whole axis. A foreground alpha of 0.85 keeps
   * overlapping areas partly visible.
   */
  protected Plot createPlot() {
    areaRenderer = new AreaRenderer();
    stackedAreaRenderer = new StackedAreaRenderer();
    CategoryAxis axis = defaultCategoryAxis();
    axis.setCategoryMargin(0.0);
    CategoryPlot plot = new CategoryPlot(null, axis, defaultAxis(), areaRenderer);
    plot.setForegroundAlpha(0.85f);
    return plot;
  }

  @Override
  public CategoryItemLabelGenerator getBaseItemLabelGenerator() {
    return itemLabelGeneratorMemento;
  }

  /**
   * Only stores the generator; the renderer picks it up on the next
   * setBaseItemLabelsVisible(true). Generators that are not StandardCategoryItemLabelGenerator
   * throw ClassCastException.
   */
  @Override
  public void setBaseItemLabelGenerator(CategoryItemLabelGenerator value) {
    Object o = itemLabelGeneratorMemento;
    itemLabelGeneratorMemento = (StandardCategoryItemLabelGenerator) value;
    firePropertyChange("baseItemLabelGenerator", o, value);
  }

  @Override
  public void setBaseItemLabelsVisible(boolean visible) {
    Object o = getRenderer().getBaseItemLabelsVisible();
    getRenderer().setBaseItemLabelsVisible(visible);
    getRenderer().setBaseItemLabelGenerator(visible ? itemLabelGeneratorMemento : null);
    firePropertyChange("baseItemLabelsVisible", o, visible);
  }
  
  public int getRendererType()
  {
    return rendererType;
  }
  
  /**
   * Any value other than AREA selects the stacked renderer, but the raw value is stored. For
   * example, t = 5 installs stackedAreaRenderer while getRendererType returns 5.
   */
  public void setRendererType (int t)
  {
    Object o = getRendererType();
    
    AbstractRenderer r = t == AREA ? areaRenderer : stackedAreaRenderer;
    
    setRendererCopyingProperties(r);
    
    rendererType = t;
    
    firePropertyChange(V_RENDERER_TYPE, o, t);
  }

  public AreaRendererEndType getEndType() {
    return getRenderer().getEndType();
  }

  public void setEndType(AreaRendererEndType value) {
    Object o = getRenderer().getEndType();
    getRenderer().setEndType(value);
    firePropertyChange(V_END_TYPE, o, value);
  }
  
  /**
   * Always reads the stacked renderer, even while the plain area renderer is active.
   */
  public boolean getRenderAsPercentages() {
    return stackedAreaRenderer.getRenderAsPercentages();
  }

  public void setRenderAsPercentages(boolean value) {
    Object o = stackedAreaRenderer.getRenderAsPercentages();
    stackedAreaRenderer.setRenderAsPercentages(value);
    firePropertyChange(V_RENDER_AS_PERCENTAGES, o, value);
  }
}
