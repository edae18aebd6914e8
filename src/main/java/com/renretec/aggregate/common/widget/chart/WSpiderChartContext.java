/*
 * Maps WSpiderChart settings to editable widget variables and builds the chart's dataset from the
 * widget's source table. Static fields define one-cell tables for scalar plot properties and
 * index-keyed map tables for the per-series paints and strokes. addPlotProperties registers all of
 * these under the V_ names of WSpiderChart. buildDataset evaluates the value, series and category
 * expressions row by row into a DefaultCategoryDataset, and setDataset hands a category dataset to
 * the plot.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.util.TableOrder;

public class WSpiderChartContext extends WBaseChartContext<WComponentContext, WSpiderChart>
{
    /**
     * Converter between TableOrder values and named choices. The static block fills it with
     * "byRow" and "byColumn" and registers it with DataTableConversion, so fields of that type can
     * be converted anywhere after this class loads.
     */
    public static final ChoicesConverter FC_DATA_EXTRACT_ORDER = new ChoicesConverter(TableOrder.class);

    /**
     * Each VT_ format is a one-row, one-column table whose single field is named by the matching
     * WSpiderChart property constant.
     */
    public static final TableFormat VT_WEB_FILLED = new TableFormat(1, 1, "<" + WSpiderChart.V_WEB_FILLED + "><B>");
    public static final TableFormat VT_HEAD_PERCENT = new TableFormat(1, 1, "<" + WSpiderChart.V_HEAD_PERCENT + "><F>");
    public static final TableFormat VT_START_ANGLE = new TableFormat(1, 1, "<" + WSpiderChart.V_START_ANGLE + "><F>");
    public static final TableFormat VT_MAX_VALUE = new TableFormat(1, 1, "<" + WSpiderChart.V_MAX_VALUE + "><F>");
    public static final TableFormat VT_DIRECTION = new TableFormat(1, 1, ChartConverters.FC_ROTATION.createFieldFormat(WSpiderChart.V_DIRECTION));
    /**
     * The field definition carries the bounds 0.000001 and 0.399999 for the interior gap.
     */
    public static final TableFormat VT_INTERIOR_GAP = new TableFormat(1, 1, "<" + WSpiderChart.V_INTERIOR_GAP + "><F><V=<L=0.000001 0.399999>>");
    public static final TableFormat VT_AXIS_LABEL_GAP = new TableFormat(1, 1, "<" + WSpiderChart.V_AXIS_LABEL_GAP + "><F>");

    /**
     * Map tables with a series-index key column and a nested paint or stroke table. They line up
     * with the Map<Integer, Paint> and Map<Integer, Stroke> properties of WSpiderChart.
     */
    public static final TableFormat VFT_SERIES_PAINT = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField(WSpiderChart.V_SERIES_PAINT, Res.get().getString("chPaint"), FCPaint.FORMAT));
    public static final TableFormat VFT_SERIES_OUTLINE_PAINT = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField(WSpiderChart.V_SERIES_OUTLINE_PAINT, Res.get().getString("chPaint"), FCPaint.FORMAT));
    public static final TableFormat VFT_SERIES_OUTLINE_STROKE = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField(WSpiderChart.V_SERIES_OUTLINE_STROKE, Res.get().getString("chStroke"), FCStroke.FORMAT));

    static
    {
        FC_DATA_EXTRACT_ORDER.add("byRow", Res.get().getString("chByRow"), TableOrder.BY_ROW);
        FC_DATA_EXTRACT_ORDER.add("byColumn", Res.get().getString("chByColumn"), TableOrder.BY_COLUMN);
        DataTableConversion.registerFormatConverter(FC_DATA_EXTRACT_ORDER);
    }

    public WSpiderChartContext(WSpiderChart component, WidgetTemplate widget)
    {
        super(component, widget);
    }

    /**
     * The inherited definitions are created first, and the two zoom variables are removed
     * afterwards. Removing them before calling super would find nothing to remove.
     */
    protected void createVariableDefinitions()
    {
        super.createVariableDefinitions();
        removeVariableDefinition("rangeZoomable");
        removeVariableDefinition("domainZoomable");
    }

    public void addPlotProperties()
    {
        addPlotPD(WSpiderChart.V_WEB_FILLED, Res.get().getString("chWebFilled"), VT_WEB_FILLED);
        addPlotPD(WSpiderChart.V_HEAD_PERCENT, Res.get().getString("chHeadPercent"), VT_HEAD_PERCENT);
        addPlotPD(WSpiderChart.V_START_ANGLE, Res.get().getString("chStartAngle"), VT_START_ANGLE);
        addPlotPD(WSpiderChart.V_MAX_VALUE, Res.get().getString("chMaxValue"), VT_MAX_VALUE);
        addPlotPD(WSpiderChart.V_DIRECTION, Res.get().getString("chDirection"), VT_DIRECTION);
        addPlotPD(WSpiderChart.V_INTERIOR_GAP, Res.get().getString("chInteriorGap"), VT_INTERIOR_GAP);
        addPlotPD(WSpiderChart.V_AXIS_LABEL_GAP, Res.get().getString("chAxisLabelGap"), VT_AXIS_LABEL_GAP);
        // Each name passed here must match a WSpiderChart getter/setter pair, since the V_
        // constant names both the variable and the property. The help id links the property to the
        // shared paint help.
        addPlotPD(WSpiderChart.V_AXIS_LINE_PAINT, Res.get().getString("chAxisLinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addPlotPD(WSpiderChart.V_AXIS_LINE_STROKE, Res.get().getString("chAxisLineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addPlotPD(WSpiderChart.V_BASE_SERIES_PAINT, Res.get().getString("chDefaultSeriesPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addPlotPD(WSpiderChart.V_BASE_SERIES_OUTLINE_PAINT, Res.get().getString("chDefaultSeriesOutlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addPlotPD(WSpiderChart.V_BASE_SERIES_OUTLINE_STROKE, Res.get().getString("chDefaultSeriesOutlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
        addPlotPD(WSpiderChart.V_LEGEND_ITEM_SHAPE, Res.get().getString("chLegendItemShape"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
        addPlotPD(WSpiderChart.V_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.FORMAT).setHelpId("ls_widgets_font");
        addPlotPD(WSpiderChart.V_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");

        // Series properties also pass the value class of the map, Paint or Stroke, along with the
        // map format.
        addSeriesPD(WSpiderChart.V_SERIES_PAINT, Res.get().getString("chSeriesPaints"), VFT_SERIES_PAINT, Paint.class).setHelpId("ls_widgets_paint");
        addSeriesPD(WSpiderChart.V_SERIES_OUTLINE_PAINT, Res.get().getString("chSeriesOutlinePaints"), VFT_SERIES_OUTLINE_PAINT, Paint.class).setHelpId("ls_widgets_paint");
        addSeriesPD(WSpiderChart.V_SERIES_OUTLINE_STROKE, Res.get().getString("chSeriesOutlineStrokes"), VFT_SERIES_OUTLINE_STROKE, Stroke.class).setHelpId("ls_widgets_stroke");
    }

    public void setDataset(Dataset dataset)
    {
        // Casts without checking, so passing any Dataset that is not a CategoryDataset throws
        // ClassCastException.
        getComponent().getPlot().setDataset((CategoryDataset) dataset);
    }

    /**
     * For each source row i, the evaluator's default row is set to i so field references in the
     * expressions resolve against that row. Each expression set then adds one value under the
     * series (row key) and category (column key). With the default 10 records and one expression
     * set reading the fields, the result is 2 series by 5 categories. A repeated series and
     * category pair replaces the earlier value. An empty table yields an empty dataset.
     */
    public CategoryDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
    {
        DefaultCategoryDataset dataset = null;
        try
        {
            dataset = new DefaultCategoryDataset();
            Evaluator evaluator = new Evaluator(getComponent().getSourceData());
            for (int i = 0; i < getComponent().getSourceData().getRecordCount(); i++)
            {
                evaluator.getDefaultResolver().setDefaultRow(i);
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
                {
                    Number value = evaluator.evaluateToNumber(targetToExpression.get(WSpiderChart.VALUE));
                    Comparable rowKey = evaluator.evaluateToComparable(targetToExpression.get("series"));
                    Comparable columnKey = evaluator.evaluateToComparable(targetToExpression.get(WSpiderChart.CATEGORY));
                    dataset.addValue(value, rowKey, columnKey);
                }
            }
        } catch (AggreGateException e)
        {
             // An evaluation error stops the loop and is reported as an exception event. The
             // dataset, which was created before the loop, is still returned holding the values
             // added up to that point.
             fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
        }
        return dataset;
    }
}
