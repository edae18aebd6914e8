/*
 * Builds the editable renderer settings of an area chart and hands dataset building to the line
 * chart context. A static block fills shared formats once per class load. The renderer-type field
 * gets bindings that switch the end-type and percentage fields on or off. The end-type choices are
 * registered globally as a format converter. addRendererProperties turns these formats into
 * property descriptors.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import org.jfree.chart.renderer.AreaRendererEndType;
import org.jfree.data.general.Dataset;

public class WAreaChartContext extends WCategoryItemRendererContext {
	/**
	 * Starts with no fields; the static block adds rendererType and its bindings.
	 */
	public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
	public static final ChoicesConverter CC_END_TYPE = new ChoicesConverter(AreaRendererEndType.class);
	public static final TableFormat VFT_RENDER_AS_PERCENTAGES = new TableFormat(1, 1,
			"<renderAsPercentages><B>");

	static {
		FieldFormat ff = FieldFormat.create("rendererType", 'I');
		ff.addSelectionValue(WAreaChart.AREA, Res.get().getString("chAreaRenderer"));
		ff.addSelectionValue(WAreaChart.STACKED_AREA, Res.get().getString("chStackedRenderer"));
		VFT_RENDERER_TYPE.addField(ff);
		// The bindings test the literals 1 and 0, so renderAsPercentages is editable only at value
		// 1 and endType only at value 0.
		VFT_RENDERER_TYPE.addBinding("renderAsPercentages$#enabled", "{rendererType} == 1");
		VFT_RENDERER_TYPE.addBinding("endType$#enabled", "{rendererType} == 0");

		CC_END_TYPE.add("TAPER", Res.get().getString("chTaper"), AreaRendererEndType.TAPER);
		CC_END_TYPE.add("TRUNCATE", Res.get().getString("chTruncate"), AreaRendererEndType.TRUNCATE);

		// Once per class load, this makes the AreaRendererEndType choices convertible wherever
		// data tables are converted.
		DataTableConversion.registerFormatConverter((FormatConverter) CC_END_TYPE);
	}

	public WAreaChartContext(WAreaChart component, WidgetTemplate widget) {
		super(component, widget);
	}

	@Override
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
		return WLineChartContext.buildDataset(this, expressionsList);
	}

	@Override
	public void addRendererProperties() {
		// rendererType goes before the inherited renderer descriptors, and the two fields it
		// enables go after them. endType gets a fresh one-field format on each call.
		addRendererPD("rendererType", Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
		super.addRendererProperties();
		addRendererPD("endType", Res.get().getString("chEndType"),
				new TableFormat(1, 1, CC_END_TYPE.createFieldFormat("endType")));
		addRendererPD("renderAsPercentages", Res.get().getString("chRenderAsPercentages"),
				VFT_RENDER_AS_PERCENTAGES);
	}

}
