/*
 * Runs the shared chart context test case against WXYLineChart, hiding lines, shapes and fill for
 * series index 1 during setup. It also adds a test that a base shape set through the context
 * survives cloning. That test writes a star shape into the context, clones the chart the context
 * holds, and compares the base shapes of both renderers.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.chart.Star;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.util.LinkedHashMap;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestWXYLineChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WXYLineChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
    
    WXYLineChart lineChart = (WXYLineChart) chart;
    
    LinkedHashMap<Integer, Boolean> seriesVisibility = new LinkedHashMap<Integer, Boolean>();
    
    // Only series index 1 gets an entry, and this one map is passed to all three setters below.
    seriesVisibility.put(1, false);
    lineChart.setSeriesLinesVisible(seriesVisibility);
    lineChart.setSeriesShapesVisible(seriesVisibility);
    lineChart.setSeriesShapesFilled(seriesVisibility);
  }
  
  @Test
  public void baseShapeClone() throws ContextException
  {
    Star star = new Star(0.0, 0.0, 3.0, 5.0, 5);
    
    // FCShape.toTable turns the star into a table value, the form in which it is stored as the
    // context's baseShape variable.
    context.setVariable("baseShape", FCShape.toTable(star));
    
    WXYLineChart cloneChart = ((WXYLineChart) context.getComponent()).clone();
    
    // Equality, not identity, is asserted, so the test also passes when the clone holds its own
    // copy of the shape.
    MatcherAssert.assertThat(cloneChart.getRenderer().getBaseShape(), Matchers.equalTo(((WXYLineChart) context.getComponent()).getRenderer().getBaseShape()));
  }
}
