/*
 * Wires the deviation chart's alpha property into the line-and-shape property set, and builds its
 * y-interval dataset by handing the y field name to the interval chart's builder.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import org.jfree.data.xy.YIntervalSeriesCollection;

public class WDeviationChartContext extends WXYLineAndShapeChartContext
{
  
  /**
   * The band opacity defaults to 0.5.
   */
  public static final TableFormat VFT_ALPHA = new TableFormat(1, 1, "<alpha><F><A=0.5>");

  public WDeviationChartContext(final WDeviationChart component, final WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public void addLineAndShapeProperties()
  {
    // Registered before the inherited line-and-shape properties so alpha is listed first.
    addLineAndShapePD("alpha", Res.get().getString("chAlpha"), VFT_ALPHA);
    
    super.addLineAndShapeProperties();
  }
  
  @Override
  public YIntervalSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    return WIntervalChartContext.buildYDataset(this, expressionsList, WDeviationChart.Y);
  }
  
}
