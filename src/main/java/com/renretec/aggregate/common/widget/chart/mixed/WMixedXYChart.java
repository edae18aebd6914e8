/*
 * Mixed chart widget for XY plots. It supplies a composite chart whose XY plot starts with no
 * dataset or axes and a default XY renderer, returns the XY plot adapter prototype, and files
 * itself under the XY component group; the composite chart's property changes are forwarded to
 * this widget.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.chart.util.XYPlotAdapter;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;

/**
 * Widget for creation XY charts.
 * 
 */
public class WMixedXYChart extends WMixedChart<WXYItemRendererChart>
{
	
	public WMixedXYChart(String name)
	{
		super(name, "mixedXYChart", WMixedXYChartContext.class, Cres.get().getString("wMixedXYChart"),
				"gb_component_chart_mixed_xy", "ls_widgets_charts_mixed_xy");
	}
	
	@Override
	public WXYItemRendererChart createCompositeChart()
	{
		// The composite chart is built with empty strings and a null argument; its plot comes from
		// the overridden createPlot below.
		return new WXYItemRendererChart("", "", null, "", "", "")
		{
			
			@Override
			protected Plot createPlot()
			{
				return new XYPlot(null, null, null, new DefaultXYItemRenderer());
			}
			
			@Override
			public void firePropertyChange(String name, Object oldValue, Object newValue)
			{
				// Rerouting the event to the enclosing widget lets listeners registered on the
				// mixed chart see changes made inside the composite chart.
				WMixedXYChart.this.firePropertyChange(name, oldValue, newValue);
			}
			
		};
	}
	
	@Override
	public PlotAdapterAbstract plotPrototype()
	{
		return XYPlotAdapter.getPrototype();
	}
	
	@Override
	public WidgetComponentFactory.ComponentGroup getComponentGroup()
	{
		return WidgetComponentFactory.ComponentGroup.CHART_XY;
	}
	
}
