/*
 * Chart editor renderer for polar charts. It keeps the base class's rendering and property
 * handling unchanged and only swaps in a PolarChartBuilder. The base class creates that builder on
 * first use and reuses it for every later rebuild.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.PolarChartBuilder;

public class PolarChartEditorRenderer extends BaseChartEditorRenderer
{

  public PolarChartEditorRenderer(GUIBuilder guiBuilder, WBaseChartContext<WComponentContext, WBaseChart> compContext)
  {
    super(guiBuilder, compContext);
  }

  @Override
  protected BaseChartBuilder createChartBuilder()
  {
    return new PolarChartBuilder(false);
  }
}
