/*
 * An XY area chart widget that holds four JFreeChart renderers (plain area, stacked area, step
 * area and difference) and installs one of them on its plot at a time. createPlot builds all four
 * and starts the plot on the area renderer. setRendererType swaps which renderer draws the chart.
 * Each property setter writes its value into every renderer that takes it and then fires a
 * property change with the old and new values, so settings carry over when the renderer type
 * changes. Flags that XYAreaRenderer keeps in private fields are written by field name through
 * ReflectUtils.setPrivateField.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.chart.ChartThemeProvider;

import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;

public class WXYAreaChart extends WXYItemRendererChart
{
    
    /**
     * Property names passed to firePropertyChange; the context class also uses them in its
     * "$#enabled" bindings.
     */
    public static final String V_OUTLINE = "outline";
    public static final String V_ROUND_X_COORDINATES = "roundXCoordinates";
    public static final String V_XY_AREA_RENDERER_MODE = "XYAreaRendererMode";
    public static final String V_PLOT_AREA = "plotArea";
    public static final String V_RANGE_BASE = "rangeBase";
    public static final String V_SHAPES_FILLED = "shapesFilled";
    public static final String V_SHAPES_VISIBLE = "shapesVisible";
    public static final String V_RENDERER_TYPE = "rendererType";

    /**
     * Renderer type codes that setRendererType switches on and that the context offers as a
     * selection list.
     */
    public static final int AREA = 0;
    public static final int STACKED = 1;
    public static final int STEP = 2;
    public static final int DIFFERENCE = 3;
    
    /**
     * Only one of these renderers is on the plot at any moment, but all four stay alive and keep
     * their settings. init and every setter use them, so createPlot has to have run first.
     */
    private XYAreaRenderer xyAreaRenderer;
    private StackedXYAreaRenderer2 stackedXYAreaRenderer;
    private XYStepAreaRenderer xyStepAreaRenderer;
    private XYDifferenceRenderer differenceXYRenderer;

    /**
     * Starts at 0, which is AREA, and so matches the area renderer that createPlot installs.
     */
    private int rendererType;
    private int xyAreaRendererMode = XYAreaRenderer.AREA;

    public WXYAreaChart(String name)
    {
        super(name, "xyAreaChart", WXYAreaChartContext.class, Cres.get().getString("wXYAreaChart"), "gb_component_chart_area_xy", "ls_widgets_charts_area_xy");
    }

    /**
     * Copies the widget, then gives the copy its own clones of all four renderers. Each cloned
     * renderer gets a legend shape made by CloneUtils.genericClone from the original's shape.
     */
    public WXYAreaChart clone()
    {
        WXYAreaChart clone = (WXYAreaChart) super.clone();
        // Resets the legend shape on whichever renderer the copy's plot uses, taking the shape
        // from this instance's renderer of the same kind.
        AbstractXYItemRenderer renderer = clone.getRenderer();
        cloneLegendArea(renderer);

        try
        {
            clone.xyAreaRenderer = (XYAreaRenderer) xyAreaRenderer.clone();
            cloneLegendArea(clone.xyAreaRenderer);

            clone.stackedXYAreaRenderer = (StackedXYAreaRenderer2) stackedXYAreaRenderer.clone();
            cloneLegendArea(clone.stackedXYAreaRenderer);

            clone.xyStepAreaRenderer = (XYStepAreaRenderer) xyStepAreaRenderer.clone();
            cloneLegendArea(clone.xyStepAreaRenderer);

            clone.differenceXYRenderer = (XYDifferenceRenderer) differenceXYRenderer.clone();
            cloneLegendArea(clone.differenceXYRenderer);

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            // The renderer clones declare CloneNotSupportedException, so it is rethrown unchecked
            // to keep clone() free of checked exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Picks the source shape by runtime type, and the source is always this instance's renderer of
     * that kind. The difference renderer takes a legend line rather than a legend area. A renderer
     * matching none of the branches is left unchanged.
     */
    private void cloneLegendArea(AbstractXYItemRenderer renderer)
    {
        if (renderer instanceof XYAreaRenderer)
        {
            ((XYAreaRenderer)renderer).setLegendArea(CloneUtils.genericClone(xyAreaRenderer.getLegendArea()));
        }
        else if (renderer instanceof StackedXYAreaRenderer2)
        {
            ((StackedXYAreaRenderer2)renderer).setLegendArea(CloneUtils.genericClone(stackedXYAreaRenderer.getLegendArea()));
        }
        else if (renderer instanceof XYDifferenceRenderer)
        {
            ((XYDifferenceRenderer)renderer).setLegendLine(CloneUtils.genericClone(differenceXYRenderer.getLegendLine()));
        }
    }
    
    /**
     * Returns whichever renderer setRendererType last installed on the plot.
     */
    public AbstractXYItemRenderer getRenderer()
    {
        return (AbstractXYItemRenderer)getPlot().getRenderer();
    }

    protected DataTable createDefaultSourceData()
    {
        return WXYLineChart.defaultSourceData();
    }

    /**
     * Builds all four renderers up front so switching types never rebuilds them. The plot starts
     * with no dataset, and a foreground alpha of 0.85 draws series 85% opaque, so overlapping
     * areas stay partly visible.
     */
    protected Plot createPlot()
    {
        xyAreaRenderer = new XYAreaRenderer(XYAreaRenderer.AREA);
        stackedXYAreaRenderer = new StackedXYAreaRenderer2();
        xyStepAreaRenderer = new XYStepAreaRenderer(XYStepAreaRenderer.AREA);
        differenceXYRenderer = new XYDifferenceRenderer();
        XYPlot xyPlot = new XYPlot(null, defaultAxis(), defaultAxis(), xyAreaRenderer);
        xyPlot.setForegroundAlpha(0.85f);
        
        return xyPlot;
    }

    protected void init()
    {
        super.init();
        
        // Five-point legend symbol with vertices (0,-4), (3,-2), (4,4), (-4,4) and (-3,-2): a peak
        // 8 units wide and 8 tall. setBaseLegendShape hands it to the renderers that use one.
        Polygon area = new Polygon(new int[]{0, 3, 4, -4, -3}, new int[]{-4, -2, 4, 4, -2}, 5);
        setBaseLegendShape(area);
        
        // Default fills for the difference renderer: green where the first series is above the
        // second, red where it is below.
        differenceXYRenderer.setPositivePaint(ChartThemeProvider.GREEN_PAINT);
        differenceXYRenderer.setNegativePaint(ChartThemeProvider.RED_PAINT);
    }

    public int getRendererType()
    {
        return rendererType;
    }

    /**
     * Maps a type code to one of the stored renderers. A code outside 0–3 leaves newRenderer null,
     * and that null is passed on as is; rendererType still records the code.
     */
    public void setRendererType(int type)
    {
        Object oldValue = rendererType;

        AbstractXYItemRenderer newRenderer = null;

        switch (type)
        {
            case AREA:
                newRenderer = xyAreaRenderer;
                break;
            case STACKED:
                newRenderer = stackedXYAreaRenderer;
                break;
            case STEP:
                newRenderer = xyStepAreaRenderer;
                break;
            case DIFFERENCE:
                newRenderer = differenceXYRenderer;
                break;
        }

        // The context picks the dataset class from the renderer installed at that moment, so the
        // old dataset, built for the previous renderer, is dropped instead of being drawn by the
        // new one.
        getPlot().setDataset(null);
        setRendererCopyingProperties(newRenderer);
        
        rendererType = type;

        firePropertyChange(V_RENDERER_TYPE, oldValue, type);
    }

    public int getXYAreaRendererMode()
    {
        return xyAreaRendererMode;
    }

    /**
     * Turns one XYAreaRenderer mode into its three private flags. For example, AREA_AND_SHAPES
     * sets plotShapes and plotArea true and plotLines false. A mode not listed leaves the flags as
     * they were but is still stored and fired.
     */
    public void setXYAreaRendererMode(int type)
    {
        Object oldValue = xyAreaRendererMode;

        switch (type)
        {
            case XYAreaRenderer.SHAPES:
                // The strings must match XYAreaRenderer's private field names exactly, because
                // they are written by reflection.
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", true);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", false);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", false);
                break;
            case XYAreaRenderer.LINES:
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", false);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", true);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", false);
                break;
            case XYAreaRenderer.SHAPES_AND_LINES:
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", true);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", true);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", false);
                break;
            case XYAreaRenderer.AREA:
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", false);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", false);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", true);
                break;
            case XYAreaRenderer.AREA_AND_SHAPES:
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", true);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", false);
                ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", true);
                break;
        }

        xyAreaRendererMode = type;

        firePropertyChange(V_XY_AREA_RENDERER_MODE, oldValue, type);
    }
    
    public boolean getRoundXCoordinates()
    {
        return stackedXYAreaRenderer.getRoundXCoordinates();
    }

    /**
     * Applied to both the stacked and the difference renderers; the getter and the old value read
     * only the stacked one.
     */
    public void setRoundXCoordinates(boolean value)
    {
        Object oldValue = stackedXYAreaRenderer.getRoundXCoordinates();
        stackedXYAreaRenderer.setRoundXCoordinates(value);
        differenceXYRenderer.setRoundXCoordinates(value);
        firePropertyChange(V_ROUND_X_COORDINATES, oldValue, value);
    }
    
    /**
     * The area and stacked renderers take the shape as their legend area, and the difference
     * renderer takes it as its legend line. The step renderer is not given it here.
     */
    public void setBaseLegendShape(Shape value)
    {
        xyAreaRenderer.setLegendArea(value);
        stackedXYAreaRenderer.setLegendArea(value);
        differenceXYRenderer.setLegendLine(value);
        super.setBaseLegendShape(value);
    }
    
    public boolean isOutline()
    {
        return xyAreaRenderer.isOutline();
    }

    /**
     * Goes to the area, stacked and step renderers; the difference renderer is not touched. The
     * getter reads the area renderer.
     */
    public void setOutline(boolean value)
    {
        Object oldValue = xyAreaRenderer.isOutline();
        xyAreaRenderer.setOutline(value);
        stackedXYAreaRenderer.setOutline(value);
        xyStepAreaRenderer.setOutline(value);
        firePropertyChange(V_OUTLINE, oldValue, value);
    }
    
    public double getRangeBase()
    {
        return xyStepAreaRenderer.getRangeBase();
    }

    /**
     * Only the step renderer has a range base, so the setting is stored and read there alone.
     */
    public void setRangeBase(double value)
    {
        Object oldValue = xyStepAreaRenderer.getRangeBase();
        xyStepAreaRenderer.setRangeBase(value);
        firePropertyChange(V_RANGE_BASE, oldValue, value);
    }

    public boolean getPlotArea()
    {
        return xyStepAreaRenderer.getPlotArea();
    }

    /**
     * Also writes the area renderer's plotArea flag directly, which can leave it out of step with
     * the stored xyAreaRendererMode. The getter reads the step renderer.
     */
    public void setPlotArea(boolean value)
    {
        Object oldValue = xyStepAreaRenderer.getPlotArea();
        ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", value);
        xyStepAreaRenderer.setPlotArea(value);
        firePropertyChange(V_PLOT_AREA, oldValue, value);
    }

    public boolean isShapesFilled()
    {
        return xyStepAreaRenderer.isShapesFilled();
    }

    /**
     * Besides filling step-renderer shapes, this sets the area renderer's plotShapes flag to the
     * same value.
     */
    public void setShapesFilled(boolean value)
    {
        Object oldValue = xyStepAreaRenderer.isShapesFilled();
        ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", value);
        xyStepAreaRenderer.setShapesFilled(value);
        firePropertyChange(V_SHAPES_FILLED, oldValue, value);
    }

    public boolean getShapesVisible()
    {
        return xyStepAreaRenderer.getShapesVisible();
    }

    /**
     * Sets the area renderer's plotLines flag as well as shape visibility on the step and
     * difference renderers; the step renderer supplies the old value.
     */
    public void setShapesVisible(boolean value)
    {
        Object oldValue = xyStepAreaRenderer.getShapesVisible();
        ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", value);
        xyStepAreaRenderer.setShapesVisible(value);
        differenceXYRenderer.setShapesVisible(value);
        firePropertyChange(V_SHAPES_VISIBLE, oldValue, value);
    }
    
    public static final String V_NEGATIVE_PAINT = "negativePaint";
    
    public Paint getNegativePaint()
    {
        return differenceXYRenderer.getNegativePaint();
    }

    /**
     * Negative and positive paints exist only on the difference renderer, which is where init sets
     * their red and green defaults.
     */
    public void setNegativePaint(Paint value)
    {
        Object oldValue = differenceXYRenderer.getNegativePaint();
        differenceXYRenderer.setNegativePaint(value);
        firePropertyChange(V_NEGATIVE_PAINT, oldValue, value);
    }
    
    public static final String V_POSITIVE_PAINT = "positivePaint";
    
    public Paint getPositivePaint()
    {
        return differenceXYRenderer.getPositivePaint();
    }

    public void setPositivePaint(Paint value)
    {
        Object oldValue = differenceXYRenderer.getPositivePaint();
        differenceXYRenderer.setPositivePaint(value);
        firePropertyChange(V_POSITIVE_PAINT, oldValue, value);
    }
}
