/*
 * Configures a deviation chart widget: a line with a shaded band drawn by JFreeChart's
 * DeviationRenderer. Its dataset format extends the interval chart's format with a y value, and it
 * exposes the band's alpha as a component property.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.util.Random;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;

public class WDeviationChart extends WXYLineAndShapeChart
{
  
  public static final String Y = "y";
  
  public static final String V_ALPHA = "alpha";
  
  /**
   * Cloned so that inserting y below leaves WIntervalChart's shared format unchanged.
   */
  public static final TableFormat DATASET_FORMAT = WIntervalChart.DATASET_FORMAT.clone();
  
  static
  {
    // Inserted at field position 2, after the first two inherited fields, matching the record
    // order used in createDefaultSourceData.
    DATASET_FORMAT.addField(FieldFormat.create("<" + Y + "><F><D=" + Res.get().getString("chY") + ">"), 2);
  }

  public WDeviationChart(final String name)
  {
    super(name, "deviationChart", WDeviationChartContext.class, Cres.get().getString("wDeviationChart"), "gb_component_chart_deviation", "ls_widgets_charts_deviation");
  }

  @Override
  protected DataTable createDefaultSourceData()
  {
    DataTable result = new DataTable(DATASET_FORMAT);
    
    float y = 0f;
    // A fixed seed makes the sample random walk the same on every run.
    Random r = new Random(10958350164L);
    
    int m = 20;
    int n = 40;
    
    for(float i=0f; i<m; i+=1f)
    {
      // Each step moves y by (nextFloat - 0.49) * 150, that is between -73.5 and 76.5, so the walk
      // drifts slightly upward.
      y += (r.nextFloat() - .49f) * 150f;
      // The band half-width grows with i as i / 40 * 150: it is 0 at i = 0 and 71.25 at i = 19,
      // the last of the m = 20 points.
      result.addRecord(new Object[]{SERIES_I, i, y, y - i / 40f * 150f, y + i / 40f * 150f});
    }
    
    return result;
  }

  @Override
  protected Plot createPlot()
  {
    return new XYPlot(null, defaultAxis(), defaultAxis(), new DeviationRenderer());
  }
  
  @Override
  public DeviationRenderer getRenderer()
  {
    return (DeviationRenderer) getPlot().getRenderer();
  }
  
  public float getAlpha()
  {
    return getRenderer().getAlpha();
  }
  
  public void setAlpha(float value)
  {
    Object oldValue = getRenderer().getAlpha();
    getRenderer().setAlpha(value);
    firePropertyChange(V_ALPHA, oldValue, value);
  }
  
}
