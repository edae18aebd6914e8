/*
 * Wraps a JFreeChart SpiderWebPlot as a chart widget and exposes its settings as bean properties.
 * Each getter reads the plot directly, and each setter reads the old value first, updates the
 * plot, then fires a property-change event under the matching V_ constant. The static block builds
 * the three-column source-data format of series, category and value, and createDefaultSourceData
 * fills it with sample rows. createPlot supplies the plot that init then configures. Per-series
 * paints and outline strokes are held in the plot's private PaintList and StrokeList fields, which
 * are reached by reflection and converted to and from maps keyed by series index.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.util.PaintList;
import org.jfree.util.Rotation;
import org.jfree.util.StrokeList;

public class WSpiderChart extends WBaseChart<SpiderWebPlot>
{
    /**
     * Row format for the chart's source data. The static block appends its fields in the order
     * series, category, value, and the Object arrays in createDefaultSourceData must follow that
     * same order.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);
    public static final String CATEGORY = "category";
    public static final String VALUE = "value";

    /**
     * Property names passed to firePropertyChange by the matching setters. WSpiderChartContext
     * also uses them to name the editable plot variables, so renaming one changes both places.
     */
    public static final String V_WEB_FILLED = "webFilled";
    public static final String V_HEAD_PERCENT = "headPercent";
    public static final String V_START_ANGLE = "startAngle";
    public static final String V_MAX_VALUE = "maxValue";
    public static final String V_DIRECTION = "direction";
    public static final String V_INTERIOR_GAP = "interiorGap";
    public static final String V_AXIS_LABEL_GAP = "axisLabelGap";
    public static final String V_AXIS_LINE_PAINT = "axisLinePaint";
    public static final String V_AXIS_LINE_STROKE = "axisLineStroke";
    public static final String V_SERIES_PAINT = "seriesPaint";
    public static final String V_BASE_SERIES_PAINT = "baseSeriesPaint";
    public static final String V_BASE_SERIES_OUTLINE_PAINT = "baseSeriesOutlinePaint";
    public static final String V_BASE_SERIES_OUTLINE_STROKE = "baseSeriesOutlineStroke";
    public static final String V_LEGEND_ITEM_SHAPE = "legendItemShape";
    public static final String V_LABEL_FONT = "labelFont";
    public static final String V_LABEL_PAINT = "labelPaint";

    public static final String V_SERIES_OUTLINE_PAINT = "seriesOutlinePaint";
    public static final String V_SERIES_OUTLINE_STROKE = "seriesOutlineStroke";

    /**
     * Names of private fields inside SpiderWebPlot that ReflectUtils.getPrivateField reads. They
     * must match the field names of the JFreeChart plot class in use, or the per-series getters
     * and setters cannot find the lists.
     */
    public static final String OUTLINE_PAINT_LIST = "seriesOutlinePaintList";
    public static final String OUTLINE_STROKE_LIST = "seriesOutlineStrokeList";
    public static final String SERIES_PAINT_LIST = "seriesPaintList";

    static
    {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField("<category><S><D=" + Res.get().getString("chCategory") + ">");
        DATASET_FORMAT.addField("<value><F><A=><D=" + Res.get().getString("chValue") + ">");
    }

    public WSpiderChart(String name)
    {
        super(name, "spiderChart", WSpiderChartContext.class, Cres.get().getString("wSpiderChart"), "gb_component_chart_spider", "ls_widgets_charts_spider");
    }

    protected DataTable createDefaultSourceData()
    {
        DataTable res = new DataTable(WAbstractContext.createListFormat(DATASET_FORMAT));
        res.addRecord(new Object[]{SERIES_I, "a", Float.valueOf(1.0F)});
        res.addRecord(new Object[]{SERIES_I, "b", Float.valueOf(1.0F)});
        res.addRecord(new Object[]{SERIES_I, "c", Float.valueOf(1.0F)});
        res.addRecord(new Object[]{SERIES_I, "d", Float.valueOf(1.0F)});
        res.addRecord(new Object[]{SERIES_I, "e", Float.valueOf(2.0F)});
        res.addRecord(new Object[]{SERIES_II, "a", Float.valueOf(3.0F)});
        res.addRecord(new Object[]{SERIES_II, "b", Float.valueOf(2.0F)});
        res.addRecord(new Object[]{SERIES_II, "c", Float.valueOf(2.0F)});
        res.addRecord(new Object[]{SERIES_II, "d", Float.valueOf(3.0F)});
        res.addRecord(new Object[]{SERIES_II, "e", Float.valueOf(3.0F)});
        return res;
    }

    protected Plot createPlot()
    {
        return new SpiderWebPlot();
    }

    protected void init()
    {
        super.init();

        // Sets the fallback paint used for series that have no entry in the series paint list, so
        // series without an explicit paint are still drawn in a defined colour.
        getPlot().setBaseSeriesPaint(AbstractRenderer.DEFAULT_PAINT);

        // Without a label generator the plot draws no category labels at the spoke ends, and
        // without a tool-tip generator it produces no tool tips.
        getPlot().setLabelGenerator(new StandardCategoryItemLabelGenerator());
        getPlot().setToolTipGenerator(new StandardCategoryToolTipGenerator());
    }

    @SuppressWarnings("unchecked")
    public WSpiderChart clone()
    {
        // The legend item shape is converted to its FCShape table form and back, and the result is
        // assigned through setLegendItemShape. That setter also fires a V_LEGEND_ITEM_SHAPE change
        // on the clone.
        WSpiderChart clone = (WSpiderChart) super.clone();
        clone.setLegendItemShape(FCShape.toBean(FCShape.toTable(getLegendItemShape())));
        return clone;
    }

    /**
     * Walks the plot's outline PaintList from index 0 to size-1 and keeps only the non-null slots,
     * so keys come out in ascending series order. For example, a list of [red, null, blue] yields
     * {0=red, 2=blue}, and an empty list yields an empty map.
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, Paint> getSeriesOutlinePaint()
    {
        Map<Integer, Paint> result = new LinkedHashMap<Integer, Paint>();

        PaintList seriesPaint = (PaintList) ReflectUtils.getPrivateField(getPlot(), OUTLINE_PAINT_LIST);

        for (int i = 0; i < seriesPaint.size(); i++)
            if (seriesPaint.getPaint(i) != null)
                result.put(i, seriesPaint.getPaint(i));

        return result;
    }

    /**
     * The old map is captured before the list is cleared, since reading it afterwards would always
     * give an empty map. Clearing drops every index missing from the new map. Null entries are
     * skipped, and a null argument fails at keySet.
     */
    public void setSeriesOutlinePaint(Map<Integer, Paint> seriesPaint)
    {
        Map oldValue = getSeriesOutlinePaint();
        ((PaintList) ReflectUtils.getPrivateField(getPlot(), OUTLINE_PAINT_LIST)).clear();

        for (Integer i : seriesPaint.keySet())
            if (seriesPaint.get(i) != null)
                getPlot().setSeriesOutlinePaint(i, seriesPaint.get(i));

        firePropertyChange(V_SERIES_OUTLINE_PAINT, oldValue, seriesPaint);
    }

    @SuppressWarnings("unchecked")
    public Map<Integer, Stroke> getSeriesOutlineStroke()
    {
        Map<Integer, Stroke> result = new LinkedHashMap<Integer, Stroke>();

        // Same index walk as the outline paint getter, but over the plot's outline StrokeList,
        // skipping null slots.
        StrokeList seriesStroke = (StrokeList) ReflectUtils.getPrivateField(getPlot(), OUTLINE_STROKE_LIST);

        for (int i = 0; i < seriesStroke.size(); i++)
            if (seriesStroke.getStroke(i) != null)
                result.put(i, seriesStroke.getStroke(i));

        return result;
    }

    public void setSeriesOutlineStroke(Map<Integer, Stroke> seriesStroke)
    {
        // Old value is taken before clearing, as in the paint setters.
        Map oldValue = getSeriesOutlineStroke();
        ((StrokeList) ReflectUtils.getPrivateField(getPlot(), OUTLINE_STROKE_LIST)).clear();

        // Unlike the two paint setters, this loop passes null entries on to the plot instead of
        // skipping them.
        for (Integer i : seriesStroke.keySet())
            getPlot().setSeriesOutlineStroke(i, seriesStroke.get(i));

        firePropertyChange(V_SERIES_OUTLINE_STROKE, oldValue, seriesStroke);
    }

    @SuppressWarnings("unchecked")
    public Map<Integer, Paint> getSeriesPaint()
    {
        Map<Integer, Paint> result = new LinkedHashMap<Integer, Paint>();

        // Reads the per-series fill paint list. Series absent from the resulting map fall back to
        // the base series paint set in init.
        PaintList seriesPaint = (PaintList) ReflectUtils.getPrivateField(getPlot(), SERIES_PAINT_LIST);

        for (int i = 0; i < seriesPaint.size(); i++)
            if (seriesPaint.getPaint(i) != null)
                result.put(i, seriesPaint.getPaint(i));

        return result;
    }

    public void setSeriesPaint(Map<Integer, Paint> seriesPaint)
    {
        // Replaces the whole per-series paint list. Indices not in the new map lose their entry
        // and revert to the base paint. The old value is captured first so the event carries the
        // previous mapping.
        Map oldValue = getSeriesPaint();
        ((PaintList) ReflectUtils.getPrivateField(getPlot(), SERIES_PAINT_LIST)).clear();

        for (Integer i : seriesPaint.keySet())
            if (seriesPaint.get(i) != null)
                getPlot().setSeriesPaint(i, seriesPaint.get(i));

        firePropertyChange(V_SERIES_PAINT, oldValue, seriesPaint);
    }

    public boolean isWebFilled()
    {
        return getPlot().isWebFilled();
    }

    public void setWebFilled(boolean flag)
    {
        // The primitive old value is autoboxed to Object so it can be passed to firePropertyChange
        // together with the new value. The same pattern applies to every scalar setter below.
        Object oldValue = getPlot().isWebFilled();
        getPlot().setWebFilled(flag);
        firePropertyChange(V_WEB_FILLED, oldValue, flag);
    }

    public double getHeadPercent()
    {
        return getPlot().getHeadPercent();
    }

    public void setHeadPercent(double percent)
    {
        Object oldValue = getPlot().getHeadPercent();
        getPlot().setHeadPercent(percent);
        firePropertyChange(V_HEAD_PERCENT, oldValue, percent);
    }

    public double getStartAngle()
    {
        return getPlot().getStartAngle();
    }

    public void setStartAngle(double angle)
    {
        Object oldValue = getPlot().getStartAngle();
        getPlot().setStartAngle(angle);
        firePropertyChange(V_START_ANGLE, oldValue, angle);
    }

    public double getMaxValue()
    {
        return getPlot().getMaxValue();
    }

    public void setMaxValue(double value)
    {
        Object oldValue = getPlot().getMaxValue();
        getPlot().setMaxValue(value);
        firePropertyChange(V_MAX_VALUE, oldValue, value);
    }

    public Rotation getDirection()
    {
        return getPlot().getDirection();
    }

    public void setDirection(Rotation direction)
    {
        Object oldValue = getPlot().getDirection();
        getPlot().setDirection(direction);
        firePropertyChange(V_DIRECTION, oldValue, direction);
    }


    public double getInteriorGap()
    {
        return getPlot().getInteriorGap();
    }

    /**
     * The interior gap is a fraction of the plot area. The editor field for it in
     * WSpiderChartContext carries the bounds 0.000001 and 0.399999.
     */
    public void setInteriorGap(double percent)
    {
        Object oldValue = getPlot().getInteriorGap();
        getPlot().setInteriorGap(percent);
        firePropertyChange(V_INTERIOR_GAP, oldValue, percent);
    }

    public double getAxisLabelGap()
    {
        return getPlot().getAxisLabelGap();
    }

    public void setAxisLabelGap(double gap)
    {
        Object oldValue = getPlot().getAxisLabelGap();
        getPlot().setAxisLabelGap(gap);
        firePropertyChange(V_AXIS_LABEL_GAP, oldValue, gap);
    }

    public Paint getAxisLinePaint()
    {
        return getPlot().getAxisLinePaint();
    }

    public void setAxisLinePaint(Paint paint)
    {
        Object oldValue = getPlot().getAxisLinePaint();
        getPlot().setAxisLinePaint(paint);
        firePropertyChange(V_AXIS_LINE_PAINT, oldValue, paint);
    }

    public Stroke getAxisLineStroke()
    {
        return getPlot().getAxisLineStroke();
    }

    public void setAxisLineStroke(Stroke stroke)
    {
        Object oldValue = getPlot().getAxisLineStroke();
        getPlot().setAxisLineStroke(stroke);
        firePropertyChange(V_AXIS_LINE_STROKE, oldValue, stroke);
    }

    @SuppressWarnings("unchecked")
    public Paint getBaseSeriesPaint()
    {
        return getPlot().getBaseSeriesPaint();
    }

    public void setBaseSeriesPaint(Paint paint)
    {
        Object oldValue = getPlot().getBaseSeriesPaint();
        getPlot().setBaseSeriesPaint(paint);
        firePropertyChange(V_BASE_SERIES_PAINT, oldValue, paint);
    }

    public Paint getBaseSeriesOutlinePaint()
    {
        return getPlot().getBaseSeriesOutlinePaint();
    }

    public void setBaseSeriesOutlinePaint(Paint paint)
    {
        Object oldValue = getPlot().getBaseSeriesOutlinePaint();
        getPlot().setBaseSeriesOutlinePaint(paint);
        firePropertyChange(V_BASE_SERIES_OUTLINE_PAINT, oldValue, paint);
    }

    public Stroke getBaseSeriesOutlineStroke()
    {
        return getPlot().getBaseSeriesOutlineStroke();
    }

    public void setBaseSeriesOutlineStroke(Stroke stroke)
    {
        Object oldValue = getPlot().getBaseSeriesOutlineStroke();
        getPlot().setBaseSeriesOutlineStroke(stroke);
        firePropertyChange(V_BASE_SERIES_OUTLINE_STROKE, oldValue, stroke);
    }

    public Shape getLegendItemShape()
    {
        return getPlot().getLegendItemShape();
    }

    public void setLegendItemShape(Shape shape)
    {
        // Reading the old shape before assigning lets listeners receive both values, which is what
        // clone relies on when it sets a rebuilt shape.
        Object oldValue = getPlot().getLegendItemShape();
        getPlot().setLegendItemShape(shape);
        firePropertyChange(V_LEGEND_ITEM_SHAPE, oldValue, shape);
    }

    public Font getLabelFont()
    {
        return getPlot().getLabelFont();
    }

    public void setLabelFont(Font font)
    {
        Object oldValue = getPlot().getLabelFont();
        getPlot().setLabelFont(font);
        firePropertyChange(V_LABEL_FONT, oldValue, font);
    }

    public Paint getLabelPaint()
    {
        return getPlot().getLabelPaint();
    }

    public void setLabelPaint(Paint paint)
    {
        Object oldValue = getPlot().getLabelPaint();
        getPlot().setLabelPaint(paint);
        firePropertyChange(V_LABEL_PAINT, oldValue, paint);
    }
}
