/*
 * Property formats and dataset building for the XY area chart widget. A static block fills the
 * renderer-type and area-mode selection lists. It also binds the "enabled" state of each renderer
 * option to an expression on the selected renderer type, so only options that renderer uses can be
 * edited. buildDataset evaluates the series, x and y expressions for every source row into
 * XYSeries grouped by series key. For the stacked renderer it turns them into a
 * DefaultTableXYDataset after aligning their x values; for any other renderer it uses a
 * DefaultXYDataset. The dataset class therefore depends on which renderer the chart holds when the
 * dataset is built.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.util.StackedXYSeries;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.general.SeriesException;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class WXYAreaChartContext extends WXYItemRendererContext
{
    /**
     * Single-row, single-field formats for the editable properties; the type letter matches the
     * getter, B for the boolean options and F for the double range base.
     */
    public static final TableFormat VFT_OUTLINE = new TableFormat(1, 1,
            "<" + WXYAreaChart.V_OUTLINE + "><B>");

    public static final TableFormat VFT_ROUND_X_COORDINATES = new TableFormat(1, 1,
            "<" + WXYAreaChart.V_ROUND_X_COORDINATES + "><B>");

    public static final TableFormat VFT_PLOT_AREA = new TableFormat(1, 1, "<" + WXYAreaChart.V_PLOT_AREA + "><B>");

    public static final TableFormat VFT_SHAPES_VISIBLE = new TableFormat(1, 1,
            "<" + WXYAreaChart.V_SHAPES_VISIBLE + "><B>");

    public static final TableFormat VFT_SHAPES_FILLED = new TableFormat(1, 1,
            "<" + WXYAreaChart.V_SHAPES_FILLED + "><B>");

    public static final TableFormat VFT_RANGE_BASE = new TableFormat(1, 1,
            "<" + WXYAreaChart.V_RANGE_BASE + "><F>");

    /**
     * Created empty; the static block adds their integer selection fields and bindings.
     */
    public static final TableFormat VFT_XY_AREA_RENDERER_MODE = new TableFormat(1, 1);

    public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);

    /**
     * Returns null when no series map came back. Otherwise it chooses the dataset kind from the
     * renderer now installed on the chart, which is why setRendererType clears the previous
     * dataset.
     */
    public static XYDataset buildDataset(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
    {
        LinkedHashMap<Comparable, XYSeries> series = evaluateSeries(context, expressionsList);

        if (series == null)
        {
            return null;
        }

        AbstractXYItemRenderer renderer = context.getComponent().getRenderer();

        XYDataset dataset;

        // The stacked renderer needs a table dataset, in which all series share the same x values.
        if (renderer instanceof StackedXYAreaRenderer2)
        {
            DefaultTableXYDataset tableXYDataset = new DefaultTableXYDataset();

            Collection<StackedXYSeries> stackedSeries = StackedXYSeries.convertFromXYSeries(series.values());

            // Aligns every ordered pair of distinct series; with 3 series that is 6 synchronizing
            // calls, and a series is never aligned with itself.
            for (StackedXYSeries series1 : stackedSeries)
            {
                for (StackedXYSeries series2 : stackedSeries)
                {
                    if (series1 == series2)
                    {
                        continue;
                    }

                    series1.synchronizing(series2);
                }

                tableXYDataset.addSeries(series1.getXYSeries());
            }

            dataset = tableXYDataset;
        }
        else
        {
            DefaultXYDataset xyDataset = new DefaultXYDataset();

            for (XYSeries xySeries : series.values())
            {
                // XYSeries.toArray yields a two-row array of x values and y values, the layout
                // DefaultXYDataset.addSeries takes.
                xyDataset.addSeries(xySeries.getKey(), xySeries.toArray());
            }

            dataset = xyDataset;
        }

        return dataset;
    }

    /**
     * Walks rows in order and, within each row, every expression entry, so points arrive row by
     * row. The LinkedHashMap keeps series in the order their keys first appear.
     */
    private static LinkedHashMap<Comparable, XYSeries> evaluateSeries(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
    {
        LinkedHashMap<Comparable, XYSeries> series = null;
        try
        {
            series = new LinkedHashMap<>();

            DataTable sourceData = context.getComponent().getSourceData();

            Evaluator evaluator = new Evaluator(sourceData);

            for (int i = 0; i < sourceData.getRecordCount(); i++)
            {
                // Points the evaluator's field references at row i before the expressions are
                // evaluated.
                evaluator.getDefaultResolver().setDefaultRow(i);

                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
                {
                    Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
                    Number x = evaluator.evaluateToNumber(targetToExpression.get("x"));
                    Number y = evaluator.evaluateToNumber(targetToExpression.get("y"));

                    if (series.get(key) == null)
                    {
                        // New series use the widget's autoSort setting and refuse duplicate x
                        // values, so a repeated x raises SeriesException below.
                        series.put(key, new XYSeries(key, context.getComponent().isAutoSort(), false));
                    }

                    try
                    {
                        series.get(key).add(x, y);
                    }
                    catch (SeriesException se)
                    {
                        // A rejected point, such as a duplicate x, is logged with its x value and
                        // skipped; evaluation carries on.
                        Log.EXPRESSIONS.warn(se.getMessage() + " (" + x + ")");
                    }
                }
            }
        }
        catch (AggreGateException e)
        {
            // An evaluation error stops the remaining rows and is reported as an exception event;
            // points gathered before it stay in the returned map. For example, a failure on row 5
            // keeps rows 0–4.
            context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
        }
        return series;
    }

    static
    {
        FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
        
        ff.addSelectionValue(WXYAreaChart.AREA, Res.get().getString("chAreaRenderer"));
        ff.addSelectionValue(WXYAreaChart.STACKED, Res.get().getString("chStackedRenderer"));
        ff.addSelectionValue(WXYAreaChart.STEP, Res.get().getString("chStepRenderer"));
        ff.addSelectionValue(WXYAreaChart.DIFFERENCE, Res.get().getString("chDifferenceRenderer"));

        VFT_RENDERER_TYPE.addField(ff);

        // Builds conditions such as "{rendererType} == 2" that the bindings below evaluate against
        // the current renderer type.
        String stepRenderer = "{" + WXYAreaChart.V_RENDERER_TYPE + "} == " + WXYAreaChart.STEP;
        String differenceRenderer = "{" + WXYAreaChart.V_RENDERER_TYPE + "} == " + WXYAreaChart.DIFFERENCE;
        String areaRenderer = "{" + WXYAreaChart.V_RENDERER_TYPE + "} == " + WXYAreaChart.AREA;
        String stackedRenderer = "{" + WXYAreaChart.V_RENDERER_TYPE + "} == " + WXYAreaChart.STACKED;

        // Each "<property>$#enabled" target enables that property's editor only while its
        // condition holds; for example, range base is editable only for the step renderer.
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_XY_AREA_RENDERER_MODE + "$#enabled", areaRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_ROUND_X_COORDINATES + "$#enabled", stackedRenderer + " || " + differenceRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_OUTLINE + "$#enabled", "(" + areaRenderer + ") || (" + stepRenderer + ")");
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_PLOT_AREA + "$#enabled", stepRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_RANGE_BASE + "$#enabled", stepRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_SHAPES_FILLED + "$#enabled", stepRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_SHAPES_VISIBLE + "$#enabled", stepRenderer + " || " + differenceRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_POSITIVE_PAINT + "$#enabled", differenceRenderer);
        VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_NEGATIVE_PAINT + "$#enabled", differenceRenderer);

        // Reuses the variable for the area-mode selection list; its values are the XYAreaRenderer
        // constants that setXYAreaRendererMode switches on.
        ff = FieldFormat.create("XYAreaRendererMode", 'I');

        ff.addSelectionValue(XYAreaRenderer.SHAPES, Res.get().getString("chShapes"));
        ff.addSelectionValue(XYAreaRenderer.LINES, Res.get().getString("chLines"));
        ff.addSelectionValue(XYAreaRenderer.SHAPES_AND_LINES, Res.get().getString("chShapesAndLines"));
        ff.addSelectionValue(XYAreaRenderer.AREA, Res.get().getString("chArea"));
        ff.addSelectionValue(XYAreaRenderer.AREA_AND_SHAPES, Res.get().getString("chAreaAndShape"));

        VFT_XY_AREA_RENDERER_MODE.addField(ff);
    }

    public WXYAreaChartContext(WXYAreaChart component, WidgetTemplate widget)
    {
        super(component, widget);
    }

    protected void addDataSourceProperties()
    {
        addDataSourceProperties(this);
        super.addDataSourceProperties();
        // Adds an auto-sort setting; evaluateSeries passes the widget's isAutoSort value to every
        // XYSeries it creates.
        addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
    }

    public void addRendererProperties()
    {
        // Renderer type is registered before the inherited renderer properties, ahead of the area
        // options its bindings control.
        addRendererPD(WXYAreaChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
        super.addRendererProperties();
        addAreaPD(WXYAreaChart.V_OUTLINE, Res.get().getString("chOutline"), VFT_OUTLINE);
        addAreaPD(WXYAreaChart.V_XY_AREA_RENDERER_MODE, Res.get().getString("chXYAreaRendererMode"), VFT_XY_AREA_RENDERER_MODE);
        addAreaPD(WXYAreaChart.V_ROUND_X_COORDINATES, Res.get().getString("chRoundXCoordinates"), VFT_ROUND_X_COORDINATES);
        addAreaPD(WXYAreaChart.V_PLOT_AREA, Res.get().getString("chPlotArea"), VFT_PLOT_AREA);
        addAreaPD(WXYAreaChart.V_SHAPES_VISIBLE, Res.get().getString("chShapesVisible"), VFT_SHAPES_VISIBLE);
        addAreaPD(WXYAreaChart.V_SHAPES_FILLED, Res.get().getString("chShapesFilled"), VFT_SHAPES_FILLED);
        addAreaPD(WXYAreaChart.V_RANGE_BASE, Res.get().getString("chRangeBase"), VFT_RANGE_BASE);
        addAreaPD(WXYAreaChart.V_POSITIVE_PAINT, Res.get().getString("chPositivePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addAreaPD(WXYAreaChart.V_NEGATIVE_PAINT, Res.get().getString("chNegativePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        // The baseLegendShape definition is looked up only after the superclass properties are
        // added, and then given a shape format.
        VariableDefinition vdLegendShape = getVariableDefinition("baseLegendShape");
        vdLegendShape.setFormat(FCShape.FORMAT);
        vdLegendShape.setHelpId("ls_widgets_shape");
    }

    /**
     * Instance form of the static builder, using this context's component and source data.
     */
    public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
    {
        return buildDataset(this, expressionsList);
    }
}
