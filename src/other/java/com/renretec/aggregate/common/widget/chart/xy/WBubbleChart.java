/*
 * Bubble chart widget built on an XYPlot with an XYBubbleRenderer, whose source table has a series
 * column followed by x, y and z float columns. createPlot installs the renderer, and init sets its
 * default label and tool-tip generators. The typed accessors read and write renderer state and
 * fire property-change events under the V_ names that the context's variable definitions use. The
 * scale type has no renderer setter and is written through reflection.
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

public class WBubbleChart extends WXYItemRendererChart {
	public static final TableFormat DATASET_FORMAT = new TableFormat(true);
	
	public static final String X = "x";
	public static final String Y = "y";
	public static final String Z = "z";
	
	public static final String V_SCALE_TYPE = "scaleType";
	public static final String V_BUBBLE_BASE_ITEM_LABEL_GENERATOR = "bubbleBaseItemLabelGenerator";
	public static final String V_XYZ_BASE_TOOL_TIP_GENERATOR = "XYZBaseToolTipGenerator";
	
	
	static {
		// Column order is series, x, y, z, and createDefaultSourceData supplies its record values
		// in this same order.
		DATASET_FORMAT.addField(SERIES_FORMAT);
		DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
		DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
		DATASET_FORMAT.addField("<" + Z + "><F><D=" + Res.get().getString("chZ") + ">");
	}
	
	public WBubbleChart(final String id) {
		super(id, "bubbleChart", WBubbleChartContext.class, Cres.get().getString("wBubbleChart"),
				"gb_component_chart_bubble", "ls_widgets_charts_bubble");
	}
	
	@Override
	protected DataTable createDefaultSourceData() {
		DataTable res = new DataTable(DATASET_FORMAT);
		
		// Sample data has three series, and SERIES_I holds five of the seven points.
		res.addRecord(new Object[] {SERIES_III, 8f, 2f, 4f});
		res.addRecord(new Object[] {SERIES_II, 5f, 12f, 5f});
		res.addRecord(new Object[] {SERIES_I, 4f, 4f, 4f});
		res.addRecord(new Object[] {SERIES_I, 6f, 6f, 5f});
		res.addRecord(new Object[] {SERIES_I, 9f, 9f, 8f});
		res.addRecord(new Object[] {SERIES_I, 2f, 0f, 0f});
		res.addRecord(new Object[] {SERIES_I, 12f, 15f, 0f});
		
		return res;
	}
	
	@Override
	protected Plot createPlot() {
		// Bubble diameters start out scaled against the range axis, and the plot is created with
		// no dataset.
		XYBubbleRenderer renderer = new XYBubbleRenderer(XYBubbleRenderer.SCALE_ON_RANGE_AXIS);
		return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
	}
	
	@Override
	protected void init() {
		super.init();
		getRenderer().setBaseItemLabelGenerator(new BubbleXYItemLabelGenerator());
		getRenderer().setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
		// Partial transparency lets overlapping bubbles show through.
		getPlot().setForegroundAlpha(0.85f);
	}
	
	@Override
	public XYBubbleRenderer getRenderer() {
		// The cast holds only because createPlot installs an XYBubbleRenderer.
		return (XYBubbleRenderer) getPlot().getRenderer();
	}
	
	public BubbleXYItemLabelGenerator getBubbleBaseItemLabelGenerator() {
		return (BubbleXYItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
	}
	
	public void setBubbleBaseItemLabelGenerator(BubbleXYItemLabelGenerator value) {
		Object oldValue = getRenderer().getBaseItemLabelGenerator();
		getRenderer().setBaseItemLabelGenerator(value);
		firePropertyChange(V_BUBBLE_BASE_ITEM_LABEL_GENERATOR, oldValue, value);
	}
	
	public XYZToolTipGenerator getXYZBaseToolTipGenerator() {
		return (XYZToolTipGenerator) getRenderer().getBaseToolTipGenerator();
	}
	
	public void setXYZBaseToolTipGenerator(XYZToolTipGenerator value) {
		Object oldValue = getRenderer().getBaseToolTipGenerator();
		getRenderer().setBaseToolTipGenerator(value);
		firePropertyChange(V_XYZ_BASE_TOOL_TIP_GENERATOR, oldValue, value);
	}
	
	
	public int getScaleType() {
		return getRenderer().getScaleType();
	}
	
	public void setScaleType(int value) {
		Object oldValue = getRenderer().getScaleType();
		// The renderer offers no setter for the scale type
		try {
			// getDeclaredField looks only at the renderer's exact class, so a subclass would raise
			// NoSuchFieldException, which surfaces as IllegalStateException. Any int is written as
			// is, while the editor offers only the three scale constants.
			Field field = getRenderer().getClass().getDeclaredField("scaleType");
			field.setAccessible(true);
			field.set(getRenderer(), value);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		firePropertyChange(V_SCALE_TYPE, oldValue, value);
	}
	
	
}
