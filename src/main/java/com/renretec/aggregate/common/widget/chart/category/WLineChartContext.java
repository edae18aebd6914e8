/*
 * Describes the editable renderer properties of WLineChart and builds its dataset. Static table
 * formats define one field per WLineChart property name, plus a renderer type selector with the
 * four type codes. Bindings on the selector enable each property editor only for the renderer
 * types that use it. addRendererProperties registers the renderer type, then the parent's
 * properties, then the line-specific ones. buildDataset evaluates series, category and value
 * expressions for every source row into a DefaultCategoryDataset.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;

public class WLineChartContext extends WCategoryItemRendererContext
{
	/**
	 * Each format's field name is the WLineChart V_* constant, so edited values line up with the
	 * property names WLineChart fires in its change events.
	 */
	public static final TableFormat VFT_BASE_LINES_VISIBLE = new TableFormat(1, 1, "<" + WLineChart.V_BASE_LINES_VISIBLE + "><B>");
	public static final TableFormat VFT_BASE_SHAPES_VISIBLE = new TableFormat(1, 1, "<" + WLineChart.V_BASE_SHAPES_VISIBLE + "><B>");
	public static final TableFormat VFT_BASE_SHAPES_FILLED = new TableFormat(1, 1, "<" + WLineChart.V_BASE_SHAPES_FILLED + "><B>");
	public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<" + WLineChart.V_USE_FILL_PAINT + "><B>");
	public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<" + WLineChart.V_DRAW_OUTLINES + "><B>");
	public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<" + WLineChart.V_USE_OUTLINE_PAINT + "><B>");
	public static final TableFormat VFT_USE_SERIES_OFFSET = new TableFormat(1, 1, "<" + WLineChart.V_USE_SERIES_OFFSET + "><B>");
	/**
	 * The item margin field carries bounds of 0 and 0.99999.
	 */
	public static final TableFormat VFT_ITEM_MARGIN = new TableFormat(1, 1, "<" + WLineChart.V_ITEM_MARGIN + "><F><V=<L=0 0.99999>>");
	public static final TableFormat VFT_X_OFFSET = new TableFormat(1, 1, "<" + WLineChart.V_X_OFFSET + "><F>");
	public static final TableFormat VFT_Y_OFFSET = new TableFormat(1, 1, "<" + WLineChart.V_Y_OFFSET + "><F>");
	public static final TableFormat VFT_MAXIMUM_ITEM_WIDTH = new TableFormat(1, 1, "<" + WLineChart.V_MAXIMUM_ITEM_WIDTH + "><F>");
	/**
	 * Created empty; the static block adds the renderer type field and then its bindings.
	 */
	public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
	/**
	 * The series flag formats are keyed by series index, mirroring the Integer-to-Boolean maps
	 * held by WLineChart.
	 */
	public static final TableFormat VFT_SERIES_LINES_VISIBLE = createMapFormat(INDEX_FORMAT,
	        FieldFormat.create(WLineChart.V_SERIES_LINES_VISIBLE, 'B', Res.get().getString("chSeriesLinesVisible")));
	public static final TableFormat VFT_SERIES_SHAPES_VISIBLE = createMapFormat(INDEX_FORMAT,
	        FieldFormat.create(WLineChart.V_SERIES_SHAPES_VISIBLE, 'B', Res.get().getString("chSeriesShapesVisible")));
	public static final TableFormat VFT_SERIES_SHAPES_FILLED = createMapFormat(INDEX_FORMAT,
	        FieldFormat.create(WLineChart.V_SERIES_SHAPES_FILLED, 'B', Res.get().getString("chSeriesShapesFilled")));
	
	static
	{
		// The selection values are the type codes LINE to LEVEL (0 to 3), each with a localized
		// label.
		FieldFormat<Integer> ff = FieldFormat.create(WLineChart.V_RENDERER_TYPE, 'I');
		ff.addSelectionValue(WLineChart.LINE, Res.get().getString("chLineRenderer"));
		ff.addSelectionValue(WLineChart.LINE_3D, Res.get().getString("chLine3DRenderer"));
		ff.addSelectionValue(WLineChart.STEP, Res.get().getString("chStepRenderer"));
		ff.addSelectionValue(WLineChart.LEVEL, Res.get().getString("chLevelRenderer"));
		VFT_RENDERER_TYPE.addField(ff);
		
		// Bindings are added after the field exists, because their expressions refer to it.
		addTypeBindings();
	}
	
	private static void addTypeBindings()
	{
		// With the constants filled in, this reads "{rendererType} == 0 || {rendererType} == 1",
		// so line visibility is editable only for LINE and LINE_3D.
		String lineAndLine3D = "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE + " || {" + WLineChart.V_RENDERER_TYPE + "} == "
				+ WLineChart.LINE_3D;
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_BASE_LINES_VISIBLE + "$#enabled", lineAndLine3D);
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_SERIES_LINES_VISIBLE + "$#enabled", lineAndLine3D);
		
		String[] prop =
		{
			WLineChart.V_BASE_SHAPES_VISIBLE, WLineChart.V_SERIES_SHAPES_VISIBLE, WLineChart.V_BASE_SHAPES_FILLED, WLineChart.V_SERIES_SHAPES_FILLED,
			WLineChart.V_USE_FILL_PAINT, WLineChart.V_DRAW_OUTLINES, WLineChart.V_USE_OUTLINE_PAINT
		};
		// Shape, fill and outline flags are enabled only when the type equals 0 (LINE).
		for (String p : prop)
		{
			VFT_RENDERER_TYPE.addBinding(p + "$#enabled",
			        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE);
		}
		
		// Enabled for LINE or STEP, giving "{rendererType} == 0 || {rendererType} == 2". For STEP
		// the flag drives the step renderer's stagger.
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_USE_SERIES_OFFSET + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE + " || {" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.STEP);
		
		// Enabled for every type except 2 (STEP), matching setItemMargin, which leaves the step
		// renderer untouched.
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_ITEM_MARGIN + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} != " + WLineChart.STEP);
		
		// The X offset, Y offset and wall paint editors are enabled only for 1 (LINE_3D).
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_X_OFFSET + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE_3D);
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_Y_OFFSET + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE_3D);
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_WALL_PAINT + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LINE_3D);
		
		// Enabled only for 3 (LEVEL).
		VFT_RENDERER_TYPE.addBinding(WLineChart.V_MAXIMUM_ITEM_WIDTH + "$#enabled",
		        "{" + WLineChart.V_RENDERER_TYPE + "} == " + WLineChart.LEVEL);
	}
	
	/**
	 * For each source record, every expression set adds one value keyed by its evaluated series
	 * and category. Because addValue replaces an existing cell, a repeated series/category pair
	 * keeps the last row's value. With the default data and one expression set this yields 15
	 * cells. If an evaluation fails, an exception event is fired and the rows filled so far are
	 * returned.
	 */
	public static DefaultCategoryDataset buildDataset(WCategoryItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
	{
		DefaultCategoryDataset dataset = null;
		try
		{
			dataset = new DefaultCategoryDataset();
			DataTable sourceData = context.getComponent().getSourceData();
			Evaluator evaluator = new Evaluator(sourceData);
			
			for (int i = 0; i < sourceData.getRecordCount(); i++)
			{
				// Points the resolver at row i, so field references in the expressions read that
				// record.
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
			context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
		}
		return dataset;
	}
	
	public WLineChartContext(WLineChart component, WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	@Override
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
	{
		// Delegates to the static form, which accepts any WCategoryItemRendererContext.
		return buildDataset(this, expressionsList);
	}
	
	@Override
	public void addRendererProperties()
	{
		// The renderer type property is added before the parent's renderer properties and the
		// line-specific ones.
		addRendererPD(WLineChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
		
		super.addRendererProperties();
		addLineAndShapeProperties();
		
		// Marks the domainCrosshairRowKey variable as not hidden for this chart.
		getVariableDefinition("domainCrosshairRowKey").setHidden(false);
	}
	
	private void addLineAndShapeProperties()
	{
		// Each property is registered under the same name WLineChart uses in its change events,
		// paired with its format from above.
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
		// Wall paint uses the shared paint format and gets its own help id.
		addLineAndShapePD(WLineChart.V_WALL_PAINT, Res.get().getString("chWallPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		
		addLineAndShapePD(WLineChart.V_MAXIMUM_ITEM_WIDTH, Res.get().getString("chMaximumItemWidth"), VFT_MAXIMUM_ITEM_WIDTH);
	}
}
