/*
 * Describes the editable properties of WLineChart and builds its dataset. Each property gets a
 * table format named after the chart's property key. A renderer-type selector carries bindings
 * that enable each property only for the renderer codes that use it. addRendererProperties
 * registers the selector first, then the base renderer properties, then the line-specific ones.
 * buildDataset evaluates series, category and value expressions for each source row into a
 * DefaultCategoryDataset.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;

public class WLineChartContext extends WCategoryItemRendererContext
{
	/**
	 * Each format's field name equals the WLineChart property key, so a value edited here maps to
	 * the chart getter and setter fired under the same name.
	 */
	public static final TableFormat VFT_BASE_LINES_VISIBLE =
			new TableFormat(1, 1, "<" + WLineChart.V_BASE_LINES_VISIBLE + "><B>");
	public static final TableFormat VFT_BASE_SHAPES_VISIBLE =
			new TableFormat(1, 1, "<" + WLineChart.V_BASE_SHAPES_VISIBLE + "><B>");
	public static final TableFormat VFT_BASE_SHAPES_FILLED =
			new TableFormat(1, 1, "<" + WLineChart.V_BASE_SHAPES_FILLED + "><B>");
	public static final TableFormat VFT_USE_FILL_PAINT =
			new TableFormat(1, 1, "<" + WLineChart.V_USE_FILL_PAINT + "><B>");
	public static final TableFormat VFT_DRAW_OUTLINES =
			new TableFormat(1, 1, "<" + WLineChart.V_DRAW_OUTLINES + "><B>");
	public static final TableFormat VFT_USE_OUTLINE_PAINT =
			new TableFormat(1, 1, "<" + WLineChart.V_USE_OUTLINE_PAINT + "><B>");
	public static final TableFormat VFT_USE_SERIES_OFFSET =
			new TableFormat(1, 1, "<" + WLineChart.V_USE_SERIES_OFFSET + "><B>");
	/**
	 * The margin field carries a limit spanning 0 to 0.99999.
	 */
	public static final TableFormat VFT_ITEM_MARGIN =
			new TableFormat(1, 1, "<" + WLineChart.V_ITEM_MARGIN + "><F><V=<L=0 0.99999>>");
	public static final TableFormat VFT_X_OFFSET =
			new TableFormat(1, 1, "<" + WLineChart.V_X_OFFSET + "><F>");
	public static final TableFormat VFT_Y_OFFSET =
			new TableFormat(1, 1, "<" + WLineChart.V_Y_OFFSET + "><F>");
	public static final TableFormat VFT_MAXIMUM_ITEM_WIDTH =
			new TableFormat(1, 1, "<" + WLineChart.V_MAXIMUM_ITEM_WIDTH + "><F>");
	
	public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
	
	/**
	 * VFT_RENDERER_TYPE must already exist when the bindings are added; the VFT_SERIES_* formats
	 * declared below are still null at this point, but the bindings refer only to property names,
	 * so that does not matter.
	 */
	static
	{
		FieldFormat<Integer> ff = FieldFormat.create(WLineChart.V_RENDERER_TYPE, 'I');
		ff.addSelectionValue(WLineChart.LINE, Res.get().getString("chLineRenderer"));
		ff.addSelectionValue(WLineChart.LINE_3D, Res.get().getString("chLine3DRenderer"));
		ff.addSelectionValue(WLineChart.STEP, Res.get().getString("chStepRenderer"));
		ff.addSelectionValue(WLineChart.LEVEL, Res.get().getString("chLevelRenderer"));
		VFT_RENDERER_TYPE.addField(ff);
		addTypeBindings();
	}
	
	public static final TableFormat VFT_SERIES_LINES_VISIBLE = createMapFormat(
			INDEX_FORMAT, FieldFormat.create(WLineChart.V_SERIES_LINES_VISIBLE, 'B', Res.get().getString("chSeriesLinesVisible")));
	public static final TableFormat VFT_SERIES_SHAPES_VISIBLE = createMapFormat(
			INDEX_FORMAT, FieldFormat.create(WLineChart.V_SERIES_SHAPES_VISIBLE, 'B', Res.get().getString("chSeriesShapesVisible")));
	public static final TableFormat VFT_SERIES_SHAPES_FILLED = createMapFormat(
			INDEX_FORMAT, FieldFormat.create(WLineChart.V_SERIES_SHAPES_FILLED, 'B', Res.get().getString("chSeriesShapesFilled")));
	
	/**
	 * Each binding enables a property's editor by a condition on the renderer code. For example,
	 * type 1 (LINE_3D) enables base and series lines, item margin, X and Y offset and wall paint,
	 * while shape, fill and outline options stay disabled because they require type 0.
	 */
	private static void addTypeBindings()
	{
		String lineAndLine3D = "{" + WLineChart.V_RENDERER_TYPE + "} == 0 || {" + WLineChart.V_RENDERER_TYPE + "} == 1";
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_BASE_LINES_VISIBLE + "$#" + "enabled", lineAndLine3D);
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_SERIES_LINES_VISIBLE + "$#" + "enabled", lineAndLine3D);
		
		for (String property : new String[] {WLineChart.V_BASE_SHAPES_VISIBLE, WLineChart.V_SERIES_SHAPES_VISIBLE,
				WLineChart.V_BASE_SHAPES_FILLED, WLineChart.V_SERIES_SHAPES_FILLED, WLineChart.V_USE_FILL_PAINT,
				WLineChart.V_DRAW_OUTLINES, WLineChart.V_USE_OUTLINE_PAINT})
			VFT_RENDERER_TYPE.addBinding(property + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} == 0");
		
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_USE_SERIES_OFFSET + "$#" + "enabled",
				"{" + WLineChart.V_RENDERER_TYPE + "} == 0 || {" + WLineChart.V_RENDERER_TYPE + "} == 2");
		
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_ITEM_MARGIN + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} != 2");
		
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_X_OFFSET + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} == 1");
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_Y_OFFSET + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} == 1");
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_WALL_PAINT + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} == 1");
		
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_MAXIMUM_ITEM_WIDTH + "$#" + "enabled", "{" + WLineChart.V_RENDERER_TYPE + "} == 3");
	}
	
	/**
	 * For every source record, each series/category/value expression triple adds one value, so
	 * duplicate series and category pairs overwrite earlier values. The default data with one
	 * triple yields 3 series by 5 categories. On AggreGateException the error is logged and the
	 * dataset built so far is returned.
	 */
	public static DefaultCategoryDataset buildDataset(WCategoryItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
	{
		DefaultCategoryDataset dataset = null;
		
		try
		{
			dataset = new DefaultCategoryDataset();
			
			Evaluator evaluator = new Evaluator(
					component.getSourceData());
			
			for (int i = 0; i < component.getSourceData().getRecordCount(); i++)
			{
				// Makes the expressions evaluated next resolve their references against record i.
				evaluator.getDefaultResolver().setDefaultRow(i);
				
				for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
				{
					String key = evaluator.evaluateToString(targetToExpression.get("series"));
					String category = evaluator.evaluateToString(targetToExpression.get("category"));
					Number value = evaluator.evaluateToNumber(targetToExpression.get("value"));
					
					dataset.addValue(value, key, category);
				}
			}
		} catch (AggreGateException e)
		{
			Logger.getLogger("ag.expressions").error(e.getMessage(), e);
		}
		
		return dataset;
	}
	
	public WLineChartContext(WLineChart component, WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	/**
	 * Delegates to the static builder using this context's component.
	 */
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
	{
		return buildDataset(getComponent(), expressionsList);
	}
	
	/**
	 * The renderer type is registered before the base properties so the bindings that follow have
	 * their controlling field in place. The domainCrosshairRowKey variable is then made visible.
	 */
	public void addRendererProperties()
	{
		addRendererPD(WLineChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
		
		super.addRendererProperties();
		
		addLineAndShapeProperties();
		
		getVariableDefinition("domainCrosshairRowKey").setHidden(false);
	}
	
	private void addLineAndShapeProperties()
	{
		addLineAndShapePD(WLineChart.V_BASE_LINES_VISIBLE, Res.get().getString("chDefaultLinesVisible"), VFT_BASE_LINES_VISIBLE);
		addLineAndShapePD(WLineChart.V_SERIES_LINES_VISIBLE, Res.get().getString("chSeriesLinesVisible"), VFT_SERIES_LINES_VISIBLE);
		
		addLineAndShapePD(WLineChart.V_BASE_SHAPES_VISIBLE, Res.get().getString("chDefaultShapesVisible"), VFT_BASE_SHAPES_VISIBLE);
		addLineAndShapePD(WLineChart.V_SERIES_SHAPES_VISIBLE, Res.get().getString("chSeriesShapesVisible"), VFT_SERIES_SHAPES_VISIBLE);
		
		addLineAndShapePD(WLineChart.V_BASE_SHAPES_FILLED, Res.get().getString("chDefaultShapesFilled"), VFT_BASE_SHAPES_FILLED);
		addLineAndShapePD(WLineChart.V_SERIES_SHAPES_FILLED, Res.get().getString("chSeriesShapesFilled"), VFT_SERIES_SHAPES_FILLED);
		
		addLineAndShapePD(WLineChart.V_DRAW_OUTLINES, Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
		
		addLineAndShapePD(WLineChart.V_USE_FILL_PAINT, Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
		addLineAndShapePD(WLineChart.V_USE_OUTLINE_PAINT, Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
		
		addLineAndShapePD(WLineChart.V_USE_SERIES_OFFSET, Res.get().getString("chUseSeriesOffset"), VFT_USE_SERIES_OFFSET);
		addLineAndShapePD(WLineChart.V_ITEM_MARGIN, Res.get().getString("chItemMargin"), VFT_ITEM_MARGIN);
		
		addLineAndShapePD(WLineChart.V_X_OFFSET, Res.get().getString("chXOffset"), VFT_X_OFFSET);
		addLineAndShapePD(WLineChart.V_Y_OFFSET, Res.get().getString("chYOffset"), VFT_Y_OFFSET);
		// Wall paint uses the shared paint format instead of a local one and gets its own help id.
		addLineAndShapePD(WLineChart.V_WALL_PAINT, Res.get().getString("chWallPaint"), FCPaint.FORMAT)
				.setHelpId("ls_widgets_paint");
		
		addLineAndShapePD(WLineChart.V_MAXIMUM_ITEM_WIDTH, Res.get().getString("chMaximumItemWidth"), VFT_MAXIMUM_ITEM_WIDTH);
	}
}
