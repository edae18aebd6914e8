/*
 * Defines the editable properties of the statistical chart widget and turns its source data into a
 * JFreeChart statistical dataset. Static value-table formats describe each property: one-field
 * boolean tables for base flags, series-index-to-boolean map tables for per-series flags, and an
 * integer selection for renderer type. Bindings attached to the renderer type format enable
 * bar-only properties when the type is BAR and line-only properties when it is LINE. buildDataset
 * evaluates expressions row by row to produce each mean and deviation.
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
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

import org.apache.log4j.Logger;
import org.jfree.data.general.Dataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

public class WStatisticalChartContext extends WAbstractBarChartContext {

    /**
     * Each of these formats holds one boolean field named after the matching chart property, so
     * edited values can be bound back to the chart's getters and setters.
     */
    public static final TableFormat VFT_BASE_LINES_VISIBLE = new TableFormat(1, 1, "<" + WStatisticalChart.V_BASE_LINES_VISIBLE + "><B>");
    public static final TableFormat VFT_BASE_SHAPES_VISIBLE = new TableFormat(1, 1, "<" + WStatisticalChart.V_BASE_SHAPES_VISIBLE + "><B>");
    public static final TableFormat VFT_BASE_SHAPES_FILLED = new TableFormat(1, 1, "<" + WStatisticalChart.V_BASE_SHAPES_FILLED + "><B>");
    public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<" + WStatisticalChart.V_USE_FILL_PAINT + "><B>");
    public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<" + WStatisticalChart.V_DRAW_OUTLINES + "><B>");
    public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<" + WStatisticalChart.V_USE_OUTLINE_PAINT + "><B>");
    public static final TableFormat VFT_USE_SERIES_OFFSET = new TableFormat(1, 1, "<" + WStatisticalChart.V_USE_SERIES_OFFSET + "><B>");
    /**
     * These map formats pair a series index with a boolean, matching the Map<Integer, Boolean>
     * accepted by the chart's per-series setters.
     */
    public static final TableFormat VFT_SERIES_LINES_VISIBLE = createMapFormat(INDEX_FORMAT,
            FieldFormat.create(WStatisticalChart.SERIES_LINES_VISIBLE, 'B', Res.get().getString("chSeriesLinesVisible")));
    public static final TableFormat VFT_SERIES_SHAPES_VISIBLE = createMapFormat(INDEX_FORMAT,
            FieldFormat.create(WStatisticalChart.SERIES_SHAPES_VISIBLE, 'B', Res.get().getString("chSeriesShapesVisible")));
    public static final TableFormat VFT_SERIES_SHAPES_FILLED = createMapFormat(INDEX_FORMAT,
            FieldFormat.create(WStatisticalChart.SERIES_SHAPES_FILLED, 'B', Res.get().getString("chSeriesShapesFilled")));
    /**
     * Fields and bindings for this format are added in the static block below.
     */
    public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);

    static {
        FieldFormat<Integer> ff = FieldFormat.create(WStatisticalChart.V_RENDERER_TYPE, 'I');
        // LINE is added before BAR, so the line renderer is listed first in the selection.
        ff.addSelectionValue(WStatisticalChart.LINE, Res.get().getString("chLineRenderer"));
        ff.addSelectionValue(WStatisticalChart.BAR, Res.get().getString("chBarRenderer"));
        VFT_RENDERER_TYPE.addField(ff);
        // The bindings reference the rendererType field, so they are added after that field exists
        // in the format.
        addLineRendererBindings();
        addBarRendererBindings();
    }

    private static void addBarRendererBindings() {
        String[] barProperties = {"drawBarOutline", "maximumBarWidth",
            "minimumBarLength", "itemLabelPositionFallback", "base",
            "itemMargin", "includeBaseInRange"};
        for (String property : barProperties) {
            // For example, drawBarOutline gets a binding on drawBarOutline$#enabled with the
            // expression {rendererType} == 0, so the field is editable only while the bar renderer
            // is selected.
            VFT_RENDERER_TYPE.addBinding(property + "$#enabled", "{" + WStatisticalChart.V_RENDERER_TYPE + "} == " + WStatisticalChart.BAR);
        }
    }

    private static void addLineRendererBindings() {
        // These are the properties that only the line renderer uses; each is enabled by
        // {rendererType} == 1.
        String[] lineProperties = {WStatisticalChart.V_BASE_LINES_VISIBLE, WStatisticalChart.V_BASE_SHAPES_VISIBLE,
            WStatisticalChart.V_BASE_SHAPES_FILLED, WStatisticalChart.V_USE_FILL_PAINT, WStatisticalChart.V_DRAW_OUTLINES,
            WStatisticalChart.V_USE_OUTLINE_PAINT, WStatisticalChart.V_USE_SERIES_OFFSET, WStatisticalChart.SERIES_LINES_VISIBLE,
            WStatisticalChart.SERIES_SHAPES_VISIBLE, WStatisticalChart.SERIES_SHAPES_FILLED};
        for (String property : lineProperties) {
            VFT_RENDERER_TYPE.addBinding(property + "$#enabled", "{" + WStatisticalChart.V_RENDERER_TYPE + "} == " + WStatisticalChart.LINE);
        }

    }

    public WStatisticalChartContext(WStatisticalChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    public void addRendererProperties() {
        // The renderer type property is added before the inherited renderer properties.
        addRendererPD(WStatisticalChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
        super.addRendererProperties();
        // These definitions come from the inherited call above, so hiding them must follow it.
        // They are hidden because the statistical chart does not expose them.
        getVariableDefinition("barPainter").setHidden(true);
        getVariableDefinition("shadowsVisible").setHidden(true);
        getVariableDefinition("shadowPaint").setHidden(true);
        getVariableDefinition("shadowXOffset").setHidden(true);
        getVariableDefinition("shadowYOffset").setHidden(true);
        // The error indicator formats are nullable, so the paint and stroke can be left empty.
        addRendererPD(WStatisticalChart.V_ERROR_INDICATOR_PAINT, Res.get().getString("chErrorIndicatorPaint"), FCPaint.FORMAT_NULLABLE).
                setHelpId("ls_widgets_paint");
        addRendererPD(WStatisticalChart.V_ERROR_INDICATOR_STROKE, Res.get().getString("chErrorIndicatorStroke"), FCStroke.FORMAT_NULLABLE).
                setHelpId("ls_widgets_stroke");
        // The base and outline flags are registered through addLineAndShapePD, and their enabled
        // state follows the LINE bindings set up in the static block.
        addLineAndShapePD(WStatisticalChart.V_BASE_LINES_VISIBLE, Res.get().getString("chDefaultLinesVisible"), VFT_BASE_LINES_VISIBLE);
        addLineAndShapePD(WStatisticalChart.V_BASE_SHAPES_VISIBLE, Res.get().getString("chDefaultShapesVisible"), VFT_BASE_SHAPES_VISIBLE);
        addLineAndShapePD(WStatisticalChart.V_BASE_SHAPES_FILLED, Res.get().getString("chDefaultShapesFilled"), VFT_BASE_SHAPES_FILLED);
        addLineAndShapePD(WStatisticalChart.V_DRAW_OUTLINES, Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
        addLineAndShapePD(WStatisticalChart.V_USE_FILL_PAINT, Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
        addLineAndShapePD(WStatisticalChart.V_USE_OUTLINE_PAINT, Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
        addLineAndShapePD(WStatisticalChart.V_USE_SERIES_OFFSET, Res.get().getString("chUseSeriesOffset"), VFT_USE_SERIES_OFFSET);
    }

    @Override
    public void addSeriesProperties() {
        super.addSeriesProperties();
        // The three per-series flag maps are added after the inherited series properties and use
        // the index-to-boolean map formats.
        addSeriesPD(WStatisticalChart.SERIES_LINES_VISIBLE, Res.get().getString("chSeriesLinesVisible"), VFT_SERIES_LINES_VISIBLE);
        addSeriesPD(WStatisticalChart.SERIES_SHAPES_VISIBLE, Res.get().getString("chSeriesShapesVisible"), VFT_SERIES_SHAPES_VISIBLE);
        addSeriesPD(WStatisticalChart.SERIES_SHAPES_FILLED, Res.get().getString("chSeriesShapesFilled"), VFT_SERIES_SHAPES_FILLED);
    }

    @Override
    public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
        DefaultStatisticalCategoryDataset dataset = null;
        try {
            // The dataset is created before any evaluation, so a failure later still returns the
            // rows added up to that point.
            dataset = new DefaultStatisticalCategoryDataset();
            Evaluator evaluator = new Evaluator(getSourceData());
            for (int i = 0; i < getComponent().getSourceData().getRecordCount(); i++) {
                // Each record in turn becomes the default row, so the series, category, mean and
                // deviation expressions are resolved against that record.
                evaluator.getDefaultResolver().setDefaultRow(i);
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
                    String key = evaluator.evaluateToString(targetToExpression.get("series"));
                    String category = evaluator.evaluateToString(targetToExpression.get("category"));

                    Number mean = evaluator.evaluateToNumber(targetToExpression.get(WStatisticalChart.MEAN));
                    Number deviation = evaluator.evaluateToNumber(targetToExpression.get(WStatisticalChart.DEVIATION));
                    // A record whose expressions give mean 100 and deviation 24 adds one item with
                    // those values under the evaluated series and category keys.
                    dataset.add(mean, deviation, key, category);
                }
            }

        } catch (AggreGateException e) {
            // Expression errors are logged rather than thrown, so the caller receives the
            // partially filled dataset instead of an exception.
            Logger.getLogger("ag.expressions").error(e.getMessage(), e);
        }
        return dataset;
    }

}
