/*
 * Configures a JFreeChart bubble chart widget whose source rows carry a series plus x, y and z
 * values. createPlot builds an XYPlot around an XYBubbleRenderer. init installs XYZ-aware label
 * and tooltip generators, and the getter and setter pairs expose renderer settings as component
 * properties, each setter firing a property change carrying the old and new values.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.lang.reflect.Field;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.labels.XYZToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;

public class WBubbleChart extends WXYItemRendererChart
{

  public static final String X = "x";
  public static final String Y = "y";
  public static final String Z = "z";
  
  public static final String V_SCALE_TYPE = "scaleType";
  public static final String V_BUBBLE_BASE_ITEM_LABEL_GENERATOR = "bubbleBaseItemLabelGenerator";
  public static final String V_XYZ_BASE_TOOL_TIP_GENERATOR = "XYZBaseToolTipGenerator";
  
  /**
   * Fields are added in the static block: the series field first, then float x, y and z, each
   * described by a localized string.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);

  static
  {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
    DATASET_FORMAT.addField("<" + Z + "><F><D=" + Res.get().getString("chZ") + ">");
  }

  public WBubbleChart(final String name)
  {
    super(name, "bubbleChart", WBubbleChartContext.class, Cres.get().getString("wBubbleChart"), "gb_component_chart_bubble", "ls_widgets_charts_bubble");
  }

  @Override
  protected DataTable createDefaultSourceData()
  {
    // Seven sample records in three series. SERIES_I gets five points, two of them with z of 0,
    // while SERIES_II and SERIES_III get one point each.
    DataTable result = new DataTable(DATASET_FORMAT);

    result.addRecord(new Object[] { SERIES_III, 8f, 2f, 4f });
    result.addRecord(new Object[] { SERIES_II, 5f, 12f, 5f });
    result.addRecord(new Object[] { SERIES_I, 4f, 4f, 4f });
    result.addRecord(new Object[] { SERIES_I, 6f, 6f, 5f });
    result.addRecord(new Object[] { SERIES_I, 9f, 9f, 8f });
    result.addRecord(new Object[] { SERIES_I, 2f, 0f, 0f });
    result.addRecord(new Object[] { SERIES_I, 12f, 15f, 0f });

    return result;
  }

  @Override
  protected Plot createPlot()
  {
    // Bubble sizes are scaled against the range axis by default; setScaleType can change this
    // later.
    XYBubbleRenderer renderer = new XYBubbleRenderer(XYBubbleRenderer.SCALE_ON_RANGE_AXIS);
    return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
  }
  
  @Override
  protected void init()
  {
    super.init();
    getRenderer().setBaseItemLabelGenerator(new BubbleXYItemLabelGenerator());
    getRenderer().setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
    // Foreground alpha of 0.85 lets overlapping bubbles show through one another.
    getPlot().setForegroundAlpha(0.85f);
  }

  @Override
  public XYBubbleRenderer getRenderer()
  {
    // The cast holds because createPlot always installs an XYBubbleRenderer.
    return (XYBubbleRenderer) getPlot().getRenderer();
  }

  public BubbleXYItemLabelGenerator getBubbleBaseItemLabelGenerator()
  {
    // Assumes the renderer's base label generator is a BubbleXYItemLabelGenerator or null. Any
    // other type set through the base setter makes this cast throw ClassCastException.
    return (BubbleXYItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
  }
  
  public void setBubbleBaseItemLabelGenerator(BubbleXYItemLabelGenerator value)
  {
    Object oldValue = getRenderer().getBaseItemLabelGenerator();
    getRenderer().setBaseItemLabelGenerator(value);
    firePropertyChange(V_BUBBLE_BASE_ITEM_LABEL_GENERATOR, oldValue, value);
  }

  public XYZToolTipGenerator getXYZBaseToolTipGenerator()
  {
    return (XYZToolTipGenerator) getRenderer().getBaseToolTipGenerator();
  }

  public void setXYZBaseToolTipGenerator(XYZToolTipGenerator value)
  {
    Object oldValue = getRenderer().getBaseToolTipGenerator();
    getRenderer().setBaseToolTipGenerator(value);
    firePropertyChange(V_XYZ_BASE_TOOL_TIP_GENERATOR, oldValue, value);
  }
  
  public int getScaleType()
  {
    return getRenderer().getScaleType();
  }
  
  public void setScaleType(int value)
  {
    // Captured before the write so listeners receive the previous scale type.
    Object oldValue = getRenderer().getScaleType();
    
    // The renderer offers no setter for the scale type, so the field is written via reflection
    try
    {
      // getDeclaredField searches only the runtime class itself. This works for the
      // XYBubbleRenderer built in createPlot, but for a subclass the lookup fails and is rethrown
      // below as IllegalStateException.
      Field f = getRenderer().getClass().getDeclaredField("scaleType");
      f.setAccessible(true);
      f.set(getRenderer(), value);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }

    firePropertyChange(V_SCALE_TYPE, oldValue, value);
  }
}
