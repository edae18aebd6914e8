/*
 * Property editor and dataset builder for the bubble chart. addRendererProperties adds a
 * scale-type selector after the inherited renderer properties and swaps the inherited label and
 * tool-tip generator definitions for XYZ variants named after WBubbleChart's accessors.
 * buildDataset evaluates the expression list over every source record, groups the points by series
 * key using the nested types of WBlockChartContext and copies them into a DefaultXYZDataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZToolTipGenerator;

import org.apache.log4j.Logger;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;

public class WBubbleChartContext extends WXYItemRendererContext {

	public static final TableFormat VFT_SCALE_TYPE = new TableFormat(1, 1);
	
	static {
		
		// The three choices are XYBubbleRenderer's own constants, the same values
		// WBubbleChart.setScaleType writes into the renderer.
		FieldFormat<Integer> ff = FieldFormat.create("<" + WBubbleChart.V_SCALE_TYPE + "><I>");
		ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_BOTH_AXES, Res.get().getString("chScaleOnBothAxes"));
		ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_DOMAIN_AXIS, Res.get().getString("chScaleOnDomainAxis"));
		ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_RANGE_AXIS, Res.get().getString("chScaleOnRangeAxis"));
		VFT_SCALE_TYPE.addField(ff);
		
	}
	
	/**
	 * Same grouping as in WBlockChartContext: rows form the outer loop, expression sets the inner
	 * one, and each point is appended to the list for its series key. On an AggreGateException the
	 * error is logged and the partial map is returned.
	 */
	private static WBlockChartContext.Series evaluateSeries(final WXYItemRendererChart component,
			final WBaseChartContext.ExpressionsList expressionsList) {
		WBlockChartContext.Series series = null;
		try {
			series = new WBlockChartContext.Series();
			
			Evaluator evaluator = new Evaluator(component.getSourceData());
			for (int i = 0; i < component.getSourceData().getRecordCount(); i++) {
				
				evaluator.getDefaultResolver().setDefaultRow(i);
				
				for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
					Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
					float x = evaluator.evaluateToNumber(targetToExpression.get("x")).floatValue();
					float y = evaluator.evaluateToNumber(targetToExpression.get("y")).floatValue();
					float z = evaluator.evaluateToNumber(targetToExpression.get("z")).floatValue();
					
					if (series.get(key) == null)
						series.put(key, new WBlockChartContext.PointArray());
					series.get(key).add(new WBlockChartContext.XYZ(x, y, z));
				}
			}
		} catch (AggreGateException e) {
			Logger.getLogger("ag.expressions").error(e.getMessage(), e);
		}
		return series;
	}
	
	public WBubbleChartContext(final WXYItemRendererChart component, final WidgetTemplate widget) {
		super(component, widget);
	}
	
	@Override
	public void addRendererProperties() {
		super.addRendererProperties();
		
		addRendererPD(WBubbleChart.V_SCALE_TYPE, Res.get().getString("chScaleType"), VFT_SCALE_TYPE);
		
		// Cloned before removal because the definition is looked up by its base name. The clones
		// take XYZ formats and the names whose property events WBubbleChart fires.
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
		
	}
	
	@Override
	public XYZDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
		WBlockChartContext.Series series = evaluateSeries(getComponent(), expressionsList);
		
		if (series == null) return null;
		
		DefaultXYZDataset dataset = new DefaultXYZDataset();
		
		// Each series becomes a 3×n array with x, y and z in rows 0, 1 and 2, one column per
		// point. For example, the single point (8,2,4) of SERIES_III gives {{8},{2},{4}}. Series
		// order follows the HashMap, not the source rows.
		for (Comparable key : series.keySet()) {
			WBlockChartContext.PointArray values = series.get(key);
			double[][] temp = new double[3][values.size()];
			int i = 0;
			for (WBlockChartContext.XYZ d : values) {
				temp[0][i] = d.xx;
				temp[1][i] = d.yy;
				temp[2][i] = d.zz;
				i++;
			}
			dataset.addSeries(key, temp);
		}
		
		return dataset;
	}
	
}
