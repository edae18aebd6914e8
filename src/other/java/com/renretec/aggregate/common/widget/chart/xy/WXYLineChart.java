/*
 * An XY line chart widget that can draw the same data with one of four JFreeChart renderers: plain
 * line-and-shape, 3D line, spline or step. createPlot builds all four renderers and starts the
 * plot with the line-and-shape one. setRendererType picks a renderer by its int constant and
 * passes it to setRendererCopyingProperties. The 3D, spline and step settings are read from and
 * written to their own renderer whether or not it is active, so they persist across switches. Each
 * setter fires a property change under the matching V_ name. clone gives the copy its own renderer
 * instances.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Paint;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;

/**
 * A line and shapes chart with switchable renderers.
 */
public class WXYLineChart extends WXYLineAndShapeChart {
    /**
     * Filled by the static block with three fields: series, then x, then y. defaultSourceData
     * builds its list table from this format.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);

    static final String X = "x";
    static final String Y = "y";

    public static final String V_X_OFFSET = "XOffset";
    public static final String V_Y_OFFSET = "YOffset";
    public static final String V_WALL_PAINT = "wallPaint";
    public static final String V_PRECISION = "precision";
    public static final String V_STEP_POINT = "stepPoint";
    public static final String V_RENDERER_TYPE = "rendererType";
    
    public static final int LINE = 0;
    public static final int LINE_3D = 1;
    public static final int SPLINE = 2;
    public static final int STEP = 3;

    /**
     * Starts at 0, which equals LINE and matches the line-and-shape renderer that createPlot
     * installs.
     */
    private int rendererType;
    
    /**
     * All four renderers are null until createPlot runs, so clone and the renderer-specific
     * accessors rely on it having run first.
     */
    private XYLineAndShapeRenderer xyLineAndShapeRenderer;
    private XYLine3DRenderer xyLine3DRenderer;
    private XYSplineRenderer xySplineRenderer;
    private XYStepRenderer xyStepRenderer;

    static {
        // The order of addField sets the column order, series then x then y, which is the order of
        // the values in each record of defaultSourceData.
        DATASET_FORMAT.addField(SERIES_FORMAT);
        // Each field is a descriptor string: the field name, type F and a localized description
        // taken from resources.
        DATASET_FORMAT.addField(("<" + X + "><F><D=" + Res.get().getString("chX") + ">"));
        DATASET_FORMAT.addField(("<" + Y + "><F><D=" + Res.get().getString("chY") + ">"));
    }

    @Override
    public WXYLineChart clone() {
        // Each renderer is cloned after super.clone so the copy and the original can change their
        // renderer settings independently.
        WXYLineChart clone = (WXYLineChart) super.clone();

        try {
            clone.xyLineAndShapeRenderer = (XYLineAndShapeRenderer) xyLineAndShapeRenderer.clone();
            clone.xyLine3DRenderer = (XYLine3DRenderer) xyLine3DRenderer.clone();
            clone.xySplineRenderer = (XYSplineRenderer) xySplineRenderer.clone();
            clone.xyStepRenderer = (XYStepRenderer) xyStepRenderer.clone();
        } catch (CloneNotSupportedException e) {
            // clone() declares no checked exception, so a failed renderer clone is rethrown
            // unchecked with the original as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }

        return clone;
    }

    protected static DataTable defaultSourceData() {
        // Sample data with two series of eight points each, with x from 1 to 8 in both. One point
        // in the first series, at x 3, has a negative y of -534.4.
        DataTable res = new DataTable(WAbstractContext.createListFormat(DATASET_FORMAT));

        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 1f, 500.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 2f, 694.1f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 3f, -534.4f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 4f, 453.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 5f, 500.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 6f, 300.7f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 7f, 734.4f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_I, 8f, 453.2f});

        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 1f, 700.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 2f, 534.1f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 3f, 323.4f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 4f, 125.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 5f, 653.2f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 6f, 432.7f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 7f, 564.4f});
        res.addRecord(new Object[] {WXYLineChart.SERIES_II, 8f, 322.2f});

        return res;
    }

    public WXYLineChart(String name) {
        super(name, "xyLineChart", WXYLineChartContext.class, Cres.get().getString("wXYLineChart"), "gb_component_chart_line_xy", "ls_widgets_charts_line_xy");
    }

    @Override
    protected DataTable createDefaultSourceData() {
        return defaultSourceData();
    }

    @Override
    protected Plot createPlot() {
        // We need four renderers rather than one because the renderers are switchable.
        xyLineAndShapeRenderer = new XYLineAndShapeRenderer();
        xySplineRenderer = new XYSplineRenderer();
        xyLine3DRenderer = new XYLine3DRenderer();
        xyStepRenderer = new XYStepRenderer();
        // The plot starts with a null dataset and two axes from defaultAxis, drawn by the
        // line-and-shape renderer, which agrees with rendererType starting at LINE.
        XYLineAndShapeRenderer renderer = xyLineAndShapeRenderer;
        return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
    }

    public int getRendererType() {

        return rendererType;
    }

    public void setRendererType(int type) {
        // The old type is read before anything changes so that the change event carries both
        // values.
        Object oldValue = getRendererType();
        Object renderer = null;

        // Any value other than the four constants leaves renderer null, and that null is still
        // passed on. The type is then stored and announced anyway.
        if (type == LINE) {
            renderer = xyLineAndShapeRenderer;
        } else if (type == LINE_3D) {
            renderer = xyLine3DRenderer;
        } else if (type == SPLINE) {
            renderer = xySplineRenderer;
        } else if (type == STEP) {
            renderer = xyStepRenderer;
        }

        setRendererCopyingProperties((AbstractRenderer) renderer);

        // The field is set and the event fired only after the renderer switch, so listeners see
        // the new renderer already in place.
        this.rendererType = type;

        firePropertyChange(V_RENDERER_TYPE, oldValue, type);
    }

    public double getXOffset() {
        // The offset belongs to the 3D renderer and keeps its value while another renderer is
        // drawing.
        return xyLine3DRenderer.getXOffset();
    }

    public void setXOffset(double value) {
        // Every setter follows the same pattern: read the old value from the renderer, apply the
        // new one, then fire a change with both values.
        Object oldValue = xyLine3DRenderer.getXOffset();
        xyLine3DRenderer.setXOffset(value);
        firePropertyChange(V_X_OFFSET, oldValue, value);
    }

    public double getYOffset() {
        return xyLine3DRenderer.getYOffset();
    }

    public void setYOffset(double value) {
        Object oldValue = xyLine3DRenderer.getYOffset();
        xyLine3DRenderer.setYOffset(value);
        firePropertyChange(V_Y_OFFSET, oldValue, value);
    }
    
    public Paint getWallPaint() {
        return xyLine3DRenderer.getWallPaint();
    }

    public void setWallPaint(Paint value) {
        Object oldValue = xyLine3DRenderer.getWallPaint();
        xyLine3DRenderer.setWallPaint(value);
        firePropertyChange(V_WALL_PAINT, oldValue, value);
    }

    public int getPrecision() {
        // Precision lives on the spline renderer and only affects drawing when SPLINE is selected.
        return xySplineRenderer.getPrecision();
    }

    public void setPrecision(int value) {
        Object oldValue = xySplineRenderer.getPrecision();
        xySplineRenderer.setPrecision(value);
        firePropertyChange(V_PRECISION, oldValue, value);
    }

    public double getStepPoint() {
        // The step point lives on the step renderer and only affects drawing when STEP is
        // selected.
        return xyStepRenderer.getStepPoint();
    }

    public void setStepPoint(double value) {
        Object oldValue = xyStepRenderer.getStepPoint();
        xyStepRenderer.setStepPoint(value);
        firePropertyChange(V_STEP_POINT, oldValue, value);
    }    
    
}
