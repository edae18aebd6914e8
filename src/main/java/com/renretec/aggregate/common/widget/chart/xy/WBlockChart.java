/*
 * A chart widget that draws x/y/z records as a heat map, either as coloured blocks or as coloured
 * shapes, where z picks a colour from a paint scale. createPlot() builds both renderers, and only
 * one at a time is installed in the plot. setRendererType() switches between them by copying the
 * common properties. Block-specific settings always go to blockRenderer, and shape-specific
 * settings always go to shapeRenderer, whichever renderer is active. The paint scale is applied to
 * the active renderer and mirrored into every PaintScaleLegend, which is attached to the chart as
 * a subtitle. init() must create the empty legend list before the first setPaintScaleLegends()
 * call.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScaleLegend;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.labels.XYZToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleAnchor;

public class WBlockChart extends WXYItemRendererChart
{

    /**
     * This format is filled once in the static block below and then shared by all instances.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);

    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
    
    public static final String V_RENDERER_TYPE = "rendererType";
    public static final String V_BLOCK_WIDTH = "blockWidth";
    public static final String V_BLOCK_HEIGHT = "blockHeight";
    public static final String V_BLOCK_ANCHOR = "blockAnchor";
    public static final String V_PAINT_SCALE = "paintScale";
    public static final String V_BUBBLE_BASE_ITEM_LABEL_GENERATOR = "bubbleBaseItemLabelGenerator";
    public static final String V_XYZ_BASE_TOOL_TIP_GENERATOR = "XYZBaseToolTipGenerator";
    public static final String V_DRAW_OUTLINES = "drawOutlines";
    public static final String V_GUIDE_LINE_PAINT = "guideLinePaint";
    public static final String V_GUIDE_LINE_STROKE = "guideLineStroke";
    public static final String V_GUIDE_LINES_VISIBLE = "guideLinesVisible";
    public static final String V_USE_FILL_PAINT = "useFillPaint";
    public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
    public static final String V_PAINT_SCALE_LEGEND = "paintScaleLegends";
    
    /**
     * Any value other than BLOCK passed to setRendererType() selects the shape renderer.
     */
    public static final int BLOCK = 0;
    public static final int SHAPE = 1;
    
    /**
     * Both renderers live for the whole life of the widget, so settings made on the inactive one
     * survive a switch back to it.
     */
    private XYBlockRenderer blockRenderer;
    private XYShapeRenderer shapeRenderer;
    private List<PaintScaleLegend> paintScaleLegend;
    
    static
    {
        // The series column comes first, followed by the x, y and z fields with localized
        // descriptions.
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
        DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
        DATASET_FORMAT.addField("<" + Z + "><F><D=" + Res.get().getString("chZ") + ">");
    }
    
    public WBlockChart(String name)
    {
        super(name, "blockChart", WBlockChartContext.class, Cres.get().getString("wBlockChart"),
                "gb_component_chart_block", "ls_widgets_charts_block");
    }

    
    @Override
    public WBlockChart clone()
    {
        // Both renderers are cloned so the copy and the original do not share mutable renderer
        // state.
        WBlockChart clone = (WBlockChart)super.clone();

        // The list is copied but the legend objects inside it are shared with the original.
        clone.paintScaleLegend = new LinkedList<PaintScaleLegend>(paintScaleLegend);
        
        try
        {
            clone.blockRenderer = (XYBlockRenderer) blockRenderer.clone();
            clone.shapeRenderer = (XYShapeRenderer) shapeRenderer.clone();
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    @Override
    protected DataTable createDefaultSourceData()
    {
        DataTable res = new DataTable(DATASET_FORMAT);
        
        // This gives a 9x9 grid (from -100 to 100 in steps of 25, i.e. 81 records) shifted to the
        // range 0..200. z falls from 1 at the centre to 0.5 at an edge midpoint and 0 at a corner,
        // e.g. (100,100) gives 1-20000/20000 = 0.
        final int r = 100;
        final int rr2 = r * r * 2;
        for (float x = -r; x <= r; x += 25)
            for (float y = -r; y <= r; y += 25)
                res.addRecord(new Object[] { SERIES_I, x + r, y + r, 1 - (x * x + y * y) / rr2 });
        
        return res;
    }
    
    @Override
    protected Plot createPlot()
    {
        blockRenderer = new XYBlockRenderer();
        blockRenderer.setBlockWidth(20.0);
        blockRenderer.setBlockHeight(20.0);
        
        shapeRenderer = new XYShapeRenderer();
        
        // A single scale object is shared by both renderers, and its upper bound of 1.03 sits just
        // above the default z peak of 1.
        GrayPaintScale paintScale = new GrayPaintScale(0.0, 1.03);
        blockRenderer.setPaintScale(paintScale);
        shapeRenderer.setPaintScale(paintScale);
        
        // The block renderer is active at first, and the plot starts with no dataset.
        return new XYPlot(null, defaultAxis(), defaultAxis(), blockRenderer);
    }

    
    @Override
    protected void init()
    {
        super.init();
        getPlot().setRangeTickBandPaint(null);
        setBaseItemLabelGenerator(new BubbleXYItemLabelGenerator());
        setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
        
        // setPaintScaleLegends() removes the entries of the current list, so the list must exist
        // before the next call.
        paintScaleLegend = new LinkedList<PaintScaleLegend>();
        
        // The default legend is built from a one-row table in the legend format, with no further
        // context passed.
        PaintScaleLegend psl = new FCPaintScaleLegend().convertToBean(new DataTable(FCPaintScaleLegend.FORMAT, 1), null);
        setPaintScaleLegends(Arrays.asList(psl));
    }
    
    
    public AbstractXYItemRenderer getRenderer()
    {
        return (AbstractXYItemRenderer) getPlot().getRenderer();
    }
    
    public int getRendererType()
    {
        // Any renderer that is not an XYBlockRenderer is reported as SHAPE.
        return getRenderer() instanceof XYBlockRenderer ? BLOCK : SHAPE;
    }

    public void setRendererType(int rendererType)
    {
        Object oldValue = getRendererType();
        // The old type is read before the switch so that the property-change event carries the
        // previous value.
        setRendererCopyingProperties((AbstractRenderer) (rendererType == BLOCK ? blockRenderer : shapeRenderer));
        firePropertyChange(V_RENDERER_TYPE, oldValue, rendererType);
    }
    
    public BubbleXYItemLabelGenerator getBubbleBaseItemLabelGenerator()
    {
        // The label and tooltip generators are read from and written to blockRenderer only, even
        // while the shape renderer is active.
        return (BubbleXYItemLabelGenerator) blockRenderer.getBaseItemLabelGenerator();
    }

    public void setBubbleBaseItemLabelGenerator(BubbleXYItemLabelGenerator value)
    {
        Object oldValue = blockRenderer.getBaseItemLabelGenerator();
        blockRenderer.setBaseItemLabelGenerator(value);
        firePropertyChange(V_BUBBLE_BASE_ITEM_LABEL_GENERATOR, oldValue, value);
    }  
    
    public XYZToolTipGenerator getXYZBaseToolTipGenerator()
    {
        return (XYZToolTipGenerator) blockRenderer.getBaseToolTipGenerator();
    }

    public void setXYZBaseToolTipGenerator(XYZToolTipGenerator value)
    {
        Object oldValue = blockRenderer.getBaseToolTipGenerator();
        blockRenderer.setBaseToolTipGenerator(value);
        firePropertyChange(V_XYZ_BASE_TOOL_TIP_GENERATOR, oldValue, value);
    }

    public RectangleAnchor getBlockAnchor()
    {
        return blockRenderer.getBlockAnchor();
    }

    public void setBlockAnchor(RectangleAnchor value)
    {
        Object oldValue = blockRenderer.getBlockAnchor();
        blockRenderer.setBlockAnchor(value);
        firePropertyChange(V_BLOCK_ANCHOR, oldValue, value);
    }

    public double getBlockHeight()
    {
        return blockRenderer.getBlockHeight();
    }

    public void setBlockHeight(double value)
    {
        Object oldValue = blockRenderer.getBlockHeight();
        blockRenderer.setBlockHeight(value);
        firePropertyChange(V_BLOCK_HEIGHT, oldValue, value);
    }

    public double getBlockWidth()
    {
        return blockRenderer.getBlockWidth();
    }

    public void setBlockWidth(double value)
    {
        Object oldValue = blockRenderer.getBlockWidth();
        blockRenderer.setBlockWidth(value);
        firePropertyChange(V_BLOCK_WIDTH, oldValue, value);
    }
    
    public boolean getDrawOutlines()
    {
        // Outline, guide-line, fill and pass-count settings belong to shapeRenderer, and they take
        // effect only after switching to SHAPE.
        return shapeRenderer.getDrawOutlines();
    }

    public void setDrawOutlines(boolean value)
    {
        Object oldValue = shapeRenderer.getDrawOutlines();
        shapeRenderer.setDrawOutlines(value);
        firePropertyChange(V_DRAW_OUTLINES, oldValue, value);
    }

    public Paint getGuideLinePaint()
    {
        return shapeRenderer.getGuideLinePaint();
    }


    public void setGuideLinePaint(Paint value)
    {
        Object oldValue = shapeRenderer.getGuideLinePaint();
        shapeRenderer.setGuideLinePaint(value);
        firePropertyChange(V_GUIDE_LINE_PAINT, oldValue, value);
    }

    public Stroke getGuideLineStroke()
    {
        return shapeRenderer.getGuideLineStroke();
    }

    public void setGuideLineStroke(Stroke value)
    {
        Object oldValue = shapeRenderer.getGuideLineStroke();
        shapeRenderer.setGuideLineStroke(value);
        firePropertyChange(V_GUIDE_LINE_STROKE, oldValue, value);
    }

    public boolean isGuideLinesVisible()
    {
        return shapeRenderer.isGuideLinesVisible();
    }

    public void setGuideLinesVisible(boolean value)
    {
        Object oldValue = shapeRenderer.isGuideLinesVisible();
        shapeRenderer.setGuideLinesVisible(value);
        firePropertyChange(V_GUIDE_LINES_VISIBLE, oldValue, value);
    }

    public int getPassCount()
    {
        return shapeRenderer.getPassCount();
    }

    public boolean getUseFillPaint()
    {
        return shapeRenderer.getUseFillPaint();
    }

    public void setUseFillPaint(boolean value)
    {
        Object oldValue = shapeRenderer.getUseFillPaint();
        shapeRenderer.setUseFillPaint(value);
        firePropertyChange(V_USE_FILL_PAINT, oldValue, value);
    }

    public boolean getUseOutlinePaint()
    {
        return shapeRenderer.getUseOutlinePaint();
    }

    public void setUseOutlinePaint(boolean value)
    {
        Object oldValue = shapeRenderer.getUseOutlinePaint();
        shapeRenderer.setUseOutlinePaint(value);
        firePropertyChange(V_USE_OUTLINE_PAINT, oldValue, value);
    }

    public PaintScale getPaintScale()
    {
        // The scale is taken from whichever renderer is active; any renderer that is not a block
        // renderer is cast to XYShapeRenderer.
        return getRenderer() instanceof XYBlockRenderer ? ((XYBlockRenderer) getRenderer()).getPaintScale() : 
            ((XYShapeRenderer) getRenderer()).getPaintScale();
    }

    public void setPaintScale(PaintScale value)
    {
        Object oldValue = getPaintScale();
        if(getRenderer() instanceof XYBlockRenderer)
        {
            ((XYBlockRenderer) getRenderer()).setPaintScale(value);
        }
        else
        {
            ((XYShapeRenderer) getRenderer()).setPaintScale(value);
        }
        
        // Every legend is given the same scale so that its colour bar matches the plotted colours.
        for (PaintScaleLegend scaleLegend : paintScaleLegend)
        {
            scaleLegend.setScale(value);
        }
        
        firePropertyChange(V_PAINT_SCALE, oldValue, value);
    }
    
    public List<PaintScaleLegend> getPaintScaleLegends()
    {
        return paintScaleLegend;
    }
    
    /**
     * Sets paint scale legend and update view of chart
     * 
     * @param legend paint scale legend to set 
     */
    public void setPaintScaleLegends(List<PaintScaleLegend> legend)
    {
        Object oldValue = paintScaleLegend;
        
        // The old legends are detached from the chart before the new ones are attached, so passing
        // the current list again simply re-adds each of its legends once.
        for (PaintScaleLegend l : paintScaleLegend)
        {
            getChart().removeSubtitle(l);
        }
        
        for (PaintScaleLegend l : legend)
        {
            // Each new legend takes the scale of the active renderer before it is shown.
            l.setScale(getPaintScale());
            getChart().addSubtitle(l);
        }
        
        // The caller's list is stored as is, not copied, and getPaintScaleLegends() returns this
        // same list.
        paintScaleLegend = legend;
        firePropertyChange(V_PAINT_SCALE_LEGEND, oldValue, legend);
    }
}
