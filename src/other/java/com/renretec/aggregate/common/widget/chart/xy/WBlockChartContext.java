/*
 * Describes the editable properties of a chart whose renderer switches between a block style and a
 * shape style, and builds its dataset. Static table formats define each property, and the static
 * block makes block options enabled when rendererType is 0 and shape options enabled when it is 1.
 * addRendererProperties registers these definitions in groups and swaps the inherited label and
 * tool-tip generator definitions for XYZ variants. buildDataset evaluates the expressions over
 * every source record, groups the points by series key and copies them into a DefaultXYZDataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScale;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScaleLegend;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZToolTipGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;

public class WBlockChartContext extends WXYItemRendererContext {
	public static final TableFormat VFT_BLOCK_WIDTH = new TableFormat(1, 1, "<blockWidth><F><A=1>");
	public static final TableFormat VFT_BLOCK_ANCHOR = new TableFormat(1, 1, ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat("blockAnchor"));
	public static final TableFormat VFT_BLOCK_HEIGHT = new TableFormat(1, 1, "<blockHeight><F><A=1>");
	public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<drawOutlines><B>");
	public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<useOutlinePaint><B>");
	public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<useFillPaint><B>");
	public static final TableFormat VFT_GUIDE_LINES_VISIBLE = new TableFormat(1, 1, "<guideLinesVisible><B>");
	public static final TableFormat VFT_PAINT_SCALE_LEGENDS = createListFormat(FCPaintScaleLegend.FORMAT);
	public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
	
	static {
		// Static initializers run in textual order, so VFT_RENDERER_TYPE already exists when this
		// block runs.
		FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
		ff.addSelectionValue(0, Res.get().getString("chBlock"));
		ff.addSelectionValue(1, Res.get().getString("chShape"));
		
		VFT_RENDERER_TYPE.addField(ff);
		
		// Block properties are enabled only for the block renderer, shape properties only for the shape renderer
		String[] names = {"blockWidth", "blockHeight", "blockAnchor"};
		
		for (String n : names) {
			// Each binding key is a field name plus "$#enabled", and its value is a test of
			// rendererType.
			VFT_RENDERER_TYPE.addBinding(n + "$#enabled", "{rendererType} == 0");
		}
		
		names = new String[] {"drawOutlines", "guideLinePaint", "guideLineStroke", "guideLinesVisible",
				"useFillPaint", "useOutlinePaint"};
		
		for (String n : names) {
			VFT_RENDERER_TYPE.addBinding(n + "$#enabled", "{rendererType} == 1");
		}
	}
	
	/**
	 * Group ids built from "default" and a localized tab title; addBlockPD and addShapePD file
	 * their definitions under these.
	 */
	public static final String GROUP_BLOCK = ContextUtils.createGroup(new String[] {"default", Res.get().getString("chBlockRendererPropertiesTab")});
	public static final String GROUP_SHAPE = ContextUtils.createGroup(new String[] {"default", Res.get().getString("chShapeRendererPropertiesTab")});
	
	public static class XYZ {
		
		/**
		 * Values are stored as float, so evaluated numbers are narrowed here before being widened
		 * back to double in the dataset.
		 */
		public final float xx;
		public final float yy;
		public final float zz;
		
		public XYZ(final float xx, final float yy, final float zz) {
			this.xx = xx;
			this.yy = yy;
			this.zz = zz;
		}
	}
	
	public static class PointArray extends ArrayList<XYZ> {
		
	}
	
	/**
	 * HashMap key order is unspecified, so the order of series in the dataset need not follow
	 * their first appearance in the rows.
	 */
	public static class Series extends HashMap<Comparable, PointArray> {
		
	}
	
	/**
	 * Rows form the outer loop and expression sets the inner one, so points are appended in row
	 * order. For example, two rows yielding series "A" with (1,2,3) and then (4,5,6) give {A:
	 * [(1,2,3), (4,5,6)]}. On an AggreGateException the error is logged and the points gathered so
	 * far are returned.
	 */
	private static Series evaluateSeries(final WXYItemRendererChart component,
			final WBaseChartContext.ExpressionsList expressionsList) {
		Series series = null;
		try {
			series = new Series();
			
			Evaluator evaluator = new Evaluator(component.getSourceData());
			for (int i = 0; i < component.getSourceData().getRecordCount(); i++) {
				
				// Makes field references in the expressions read record i.
				evaluator.getDefaultResolver().setDefaultRow(i);
				
				for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
					Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
					float x = evaluator.evaluateToNumber(targetToExpression.get("x")).floatValue();
					float y = evaluator.evaluateToNumber(targetToExpression.get("y")).floatValue();
					float z = evaluator.evaluateToNumber(targetToExpression.get("z")).floatValue();
					
					// The first sighting of a key creates its list, and later equal keys add to
					// that same list.
					if (series.get(key) == null)
						series.put(key, new PointArray());
					series.get(key).add(new XYZ(x, y, z));
				}
			}
		} catch (AggreGateException e) {
			Logger.getLogger("ag.expressions").error(e.getMessage(), e);
		}
		return series;
	}
	
	/**
	 * Row 0 of each array holds x, row 1 holds y and row 2 holds z, with one column per point,
	 * which is the layout DefaultXYZDataset takes. For example, points (1,2,3) and (4,5,6) become
	 * {{1,4},{2,5},{3,6}}.
	 */
	public static XYZDataset buildXYZDataset(final WXYItemRendererChart component,
			final WBaseChartContext.ExpressionsList expressionsList) {
		Series series = evaluateSeries(component, expressionsList);
		
		if (series == null) return null;
		
		DefaultXYZDataset dataset = new DefaultXYZDataset();
		
		for (Comparable key : series.keySet()) {
			PointArray values = series.get(key);
			double[][] data = new double[3][values.size()];
			int i = 0;
			for (XYZ xyz : values) {
				data[0][i] = xyz.xx;
				data[1][i] = xyz.yy;
				data[2][i] = xyz.zz;
				i++;
			}
			dataset.addSeries(key, data);
		}
		
		return dataset;
	}
	
	public WBlockChartContext(final WBlockChart component, final WidgetTemplate widget) {
		super(component, widget);
	}
	
	@Override
	protected void createVariableDefinitions() {
		super.createVariableDefinitions();
	}
	
	@Override
	public void addRendererProperties() {
		// Registered before the inherited renderer properties, so it comes ahead of them in
		// definition order.
		addRendererPD("rendererType", Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
		super.addRendererProperties();
		
		addRendererPD("paintScale", Res.get().getString("chPaintScale"), FCPaintScale.FORMAT);
		addRendererPD("paintScaleLegends", Res.get().getString("chPaintScaleLegend"), VFT_PAINT_SCALE_LEGENDS, PaintScaleLegend.class);
		// Cloned before removal, then given an XYZ format and the property name that WBubbleChart
		// fires changes under; this needs the superclass to have defined both base generators.
		VariableDefinition baseItemLabelGenerator = getVariableDefinition("baseItemLabelGenerator").clone();
		baseItemLabelGenerator.setFormat(FCXYZItemLabelGenerator.FORMAT_NULLABLE);
		baseItemLabelGenerator.setName(WBubbleChart.V_BUBBLE_BASE_ITEM_LABEL_GENERATOR);
		removeVariableDefinition("baseItemLabelGenerator");
		addVariableDefinition(baseItemLabelGenerator);
		
		VariableDefinition baseToolTipGenerator = getVariableDefinition("baseToolTipGenerator").clone();
		baseToolTipGenerator.setFormat(FCXYZToolTipGenerator.FORMAT_NULLABLE);
		baseToolTipGenerator.setName(WBubbleChart.V_XYZ_BASE_TOOL_TIP_GENERATOR);
		removeVariableDefinition("baseToolTipGenerator");
		addVariableDefinition(baseToolTipGenerator);
		
		// The enabled state of these options follows the rendererType bindings set up in the
		// static block.
		addBlockPD("blockWidth", Res.get().getString("chBlockWidth"), VFT_BLOCK_WIDTH);
		addBlockPD("blockHeight", Res.get().getString("chBlockHeight"), VFT_BLOCK_HEIGHT);
		addBlockPD("blockAnchor", Res.get().getString("chBlockAnchor"), VFT_BLOCK_ANCHOR);
		
		addShapePD("drawOutlines", Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
		addShapePD("useOutlinePaint", Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
		addShapePD("useFillPaint", Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
		addShapePD("guideLinesVisible", Res.get().getString("chGuideLinesVisible"), VFT_GUIDE_LINES_VISIBLE);
		addShapePD("guideLinePaint", Res.get().getString("chGuideLinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addShapePD("guideLineStroke", Res.get().getString("chGuideLineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
		
	}
	
	@Override
	public XYZDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
		return buildXYZDataset(getComponent(), expressionsList);
	}
	
	public void addBlockPD(String id, String name, TableFormat vft) {
		addComponentPropertyDefinition(id, name, vft, null, false).setGroup(GROUP_BLOCK);
	}
	
	/**
	 * Returns the definition so callers can chain further settings, such as the help ids on
	 * guideLinePaint and guideLineStroke.
	 */
	public VariableDefinition addShapePD(String id, String name, TableFormat vft) {
		VariableDefinition vd = addComponentPropertyDefinition(id, name, vft, null, false);
		vd.setGroup(GROUP_SHAPE);
		return vd;
	}
	
}
