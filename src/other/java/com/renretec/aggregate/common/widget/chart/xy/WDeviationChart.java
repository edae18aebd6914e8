/*
 * Deviation chart widget that draws a line with a shaded band through DeviationRenderer. It reuses
 * the interval chart's table format with an extra y column and exposes the renderer's alpha as a
 * property.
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

public class WDeviationChart extends WXYLineAndShapeChart {
	public static final TableFormat DATASET_FORMAT = WIntervalChart.DATASET_FORMAT.clone();
	
	public static final String Y = "y";
	public static final String V_ALPHA = "alpha";
	
	static {
		// Inserted at index 2, which is where the y value sits in the default records below.
		DATASET_FORMAT.addField(FieldFormat.create("<" + Y + "><F><D=" + Res.get().getString("chY") + ">"), 2);
	}
	
	public WDeviationChart(final String id) {
		super(id, "deviationChart", WDeviationChartContext.class, Cres.get().getString("wDeviationChart"),
				"gb_component_chart_deviation", "ls_widgets_charts_deviation");
	}
	
	@Override
	protected DataTable createDefaultSourceData() {
		DataTable res = new DataTable(DATASET_FORMAT);
		
		float y = 0f;
		// A fixed seed makes the sample data identical on every run. Each step moves y by (r -
		// 0.49) × 150, a value in [-73.5, 76.5), and the band half-width grows as i / 40 × 150,
		// giving 15 at i = 4 and 71.25 at i = 19.
		final Random r = new Random(10958350164L);
		int m = 20;
		int n = 40;
		
		for (float i = 0f; i < 20f; i++) {
			y += (r.nextFloat() - 0.49f) * 150f;
			res.addRecord(
					new Object[] {SERIES_I, i, y, y - i / 40f * 150f, y + i / 40f * 150f});
		}
		
		return res;
	}
	
	@Override
	protected Plot createPlot() {
		return new XYPlot(null, defaultAxis(), defaultAxis(), new DeviationRenderer());
	}
	
	@Override
	public DeviationRenderer getRenderer() {
		return (DeviationRenderer) getPlot().getRenderer();
	}
	
	public float getAlpha() {
		return getRenderer().getAlpha();
	}
	
	public void setAlpha(float value) {
		Object oldValue = getRenderer().getAlpha();
		getRenderer().setAlpha(value);
		firePropertyChange(V_ALPHA, oldValue, value);
	}
}
