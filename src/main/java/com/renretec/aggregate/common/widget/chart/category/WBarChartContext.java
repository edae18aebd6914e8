/*
 * Describes the editable settings of a bar chart and hands dataset building to the line chart
 * context. A static block adds a renderer-type field with six choices to a shared format. It binds
 * that field so each renderer-specific property is enabled only for certain type values.
 * addRendererProperties registers the type selector ahead of the inherited renderer descriptors.
 * addBarProperties registers width, percentage, 3D offset and paint descriptors before the
 * inherited bar ones.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.jfree.data.general.Dataset;

public class WBarChartContext extends WAbstractBarChartContext {
	/**
	 * Empty until the static block adds the rendererType field and every enable binding.
	 */
	public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
	public static final TableFormat VFT_RENDER_AS_PERCENTAGES = new TableFormat(1, 1,
			"<renderAsPercentages><B>");
	public static final TableFormat VFT_X_OFFSET = new TableFormat(1, 1, "<XOffset><F>");
	public static final TableFormat VFT_Y_OFFSET = new TableFormat(1, 1, "<YOffset><F>");
	/**
	 * Map format keyed by INDEX_FORMAT with one float width per entry, so each entry can carry its
	 * own bar width.
	 */
	public static final TableFormat VFT_SERIES_BAR_WIDTH = createMapFormat(INDEX_FORMAT, FieldFormat.create(
					"seriesBarWidth", 'F', Res.get().getString("chWidth")));

	static {
		FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
		ff.addSelectionValue(WBarChart.BAR, Res.get().getString("chBarRenderer"));
		ff.addSelectionValue(WBarChart.STACKED, Res.get().getString("chStackedRenderer"));
		ff.addSelectionValue(WBarChart.BAR_3D, Res.get().getString("chBar3DRenderer"));
		ff.addSelectionValue(WBarChart.STACKED_3D, Res.get().getString("chStacked3DRenderer"));
		ff.addSelectionValue(WBarChart.LAYERED, Res.get().getString("chLayeredBarRenderer"));
		ff.addSelectionValue(WBarChart.WATERFALL, Res.get().getString("chWaterfallBarRenderer"));
		VFT_RENDERER_TYPE.addField(ff);
		// Each binding enables a field only while rendererType equals the listed literals. For
		// example, selecting 4 enables seriesBarWidth and disables the percentage, offset, wall
		// paint and waterfall paint fields.
		VFT_RENDERER_TYPE.addBinding("renderAsPercentages$#enabled",
				"{rendererType} == 1 || {rendererType} == 3");
		// Offsets and wall paint apply to both 3D renderers (2 and 3).
		VFT_RENDERER_TYPE.addBinding("XOffset$#enabled", "{rendererType} == 3 || {rendererType} == 2");
		VFT_RENDERER_TYPE.addBinding("YOffset$#enabled", "{rendererType} == 3 || {rendererType} == 2");
		VFT_RENDERER_TYPE.addBinding("wallPaint$#enabled", "{rendererType} == 3 || {rendererType} == 2");
		VFT_RENDERER_TYPE.addBinding("seriesBarWidth$#enabled", "{rendererType} == 4");
		// Value 5 enables the four bar paints together; below they share FCPaint.FORMAT and one
		// help id.
		VFT_RENDERER_TYPE.addBinding("firstBarPaint$#enabled", "{rendererType} == 5");
		VFT_RENDERER_TYPE.addBinding("lastBarPaint$#enabled", "{rendererType} == 5");
		VFT_RENDERER_TYPE.addBinding("positiveBarPaint$#enabled", "{rendererType} == 5");
		VFT_RENDERER_TYPE.addBinding("negativeBarPaint$#enabled", "{rendererType} == 5");
	}

	public WBarChartContext(WBarChart component, WidgetTemplate widget) {
		super(component, widget);
	}

	@Override
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
		// Same dataset construction as line charts, passing this context.
		return WLineChartContext.buildDataset(this, expressionsList);
	}

	@Override
	public void addRendererProperties() {
		addRendererPD("rendererType", Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
		super.addRendererProperties();
	}

	@Override
	public void addBarProperties() {
		// setValueClass(Float.class) matches the 'F' width field in VFT_SERIES_BAR_WIDTH.
		addBarPD("seriesBarWidth",
				Res.get().getString("chSeriesBarWidthList"),
				VFT_SERIES_BAR_WIDTH).setValueClass(Float.class);
		addBarPD("renderAsPercentages", Res.get().getString("chRenderAsPercentages"), VFT_RENDER_AS_PERCENTAGES);
		addBarPD("XOffset", Res.get().getString("chXOffset"), VFT_X_OFFSET);
		addBarPD("YOffset", Res.get().getString("chYOffset"), VFT_Y_OFFSET);
		addBarPD("wallPaint", Res.get().getString("chWallPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD("firstBarPaint", Res.get().getString("chFirstBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD("lastBarPaint", Res.get().getString("chLastBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD("positiveBarPaint", Res.get().getString("chPositiveBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD("negativeBarPaint", Res.get().getString("chNegativeBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		// Bar descriptors of this class come before those the superclass adds.
		super.addBarProperties();
	}
}
