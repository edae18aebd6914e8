/*
 * Hands WLineChart to the inherited chart-context test case and turns off drawing for one series
 * during setup. It also adds a test that switching the chart's renderer type to LINE_3D raises no
 * exception.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import java.util.LinkedHashMap;

import junit.framework.Assert;

import org.junit.Test;

public class TestWLineChartContext extends WBaseChartContextTestCase {
  
  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WLineChart.class;
  }
  
  @Override
  public void setupCategoryChart (WCategoryItemRendererChart chart)
  {
    super.setupCategoryChart(chart);
    
    WLineChart c = (WLineChart) chart;
    
    // One map feeds all three per-series setters, so the single entry 1 → false turns off lines,
    // shapes and shape filling together for series 1.
    LinkedHashMap<Integer, Boolean> m = new LinkedHashMap<Integer, Boolean>();
    m.put(1, false);
    
    c.setSeriesLinesVisible(m);
    c.setSeriesShapesVisible(m);
    c.setSeriesShapesFilled(m);
    
    c.setItemMargin(0D);
  }
  
  @Test
  public void changeToLine3D() throws NullPointerException
  {
    try
    {
      WLineChart chart = (WLineChart) context.getComponent();
      chart.setRendererType(WLineChart.LINE_3D);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Every exception, NullPointerException included, is caught above. The declared throws
      // clause never takes effect, and any failure shows up as a printed trace followed by an
      // assertion failure.
      Assert.fail();
    }
  }
  
}
