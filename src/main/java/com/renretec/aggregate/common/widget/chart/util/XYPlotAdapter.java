/*
 * Adapts a JFreeChart XYPlot to the generic plot operations of PlotAdapterAbstract, so that shared
 * chart code can handle axes, datasets, renderers and subplots without knowing the plot type. Most
 * methods forward directly to the wrapped plot. Along the way they cast the generic Axis, Dataset
 * and AbstractRenderer arguments to their XY forms. A static prototype that wraps no plot acts as
 * a factory: prototype(Plot) creates the adapter for a real plot.
 */
package com.renretec.aggregate.common.widget.chart.util;

import com.renretec.aggregate.common.util.ReflectUtils;

import java.util.List;

import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;

public class XYPlotAdapter extends PlotAdapterAbstract
{
    /**
     * This instance wraps a null plot, so prototype(Plot) is the only call that works on it; every
     * other method dereferences the plot.
     */
    private static XYPlotAdapter prototype = new XYPlotAdapter(null);
    
    public static XYPlotAdapter getPrototype()
    {
        return prototype;
    }
    
    private XYPlot xyPlot;
    
    public XYPlotAdapter(XYPlot xyPlot)
    {
        this.xyPlot = xyPlot;
    }
    
    public PlotAdapterAbstract prototype(Plot p)
    {
        // A ClassCastException is thrown here for any plot that is not an XYPlot.
        return new XYPlotAdapter((XYPlot) p);
    }
    
    public Axis getDomainAxis(int axisIndex)
    {
        return xyPlot.getDomainAxis(axisIndex);
    }
    
    public void setDomainAxis(int domainAxisIndex, Axis domainAxis)
    {
        // XYPlot accepts only ValueAxis, so a category-style axis fails this cast.
        xyPlot.setDomainAxis(domainAxisIndex, (ValueAxis) domainAxis);
    }
    
    public ValueAxis getRangeAxis(int axisIndex)
    {
        return xyPlot.getRangeAxis(axisIndex);
    }
    
    public void setRangeAxis(int rangeAxisIndex, ValueAxis rangeAxis)
    {
        xyPlot.setRangeAxis(rangeAxisIndex, rangeAxis);
    }
    
    public int getDatasetCount()
    {
        return xyPlot.getDatasetCount();
    }
    
    public Dataset getDataset(int datasetIndex)
    {
        return xyPlot.getDataset(datasetIndex);
    }
    
    public Axis getDomainAxisForDataset(int datasetIndex)
    {
        return xyPlot.getDomainAxisForDataset(datasetIndex);
    }
    
    public ValueAxis getRangeAxisForDataset(int datasetIndex)
    {
        return xyPlot.getRangeAxisForDataset(datasetIndex);
    }
    
    /**
     * Slots that hold null are skipped, so the result can be smaller than getDomainAxisCount();
     * for slots [axis, null, axis] it returns 2.
     */
    public int getDomainNotNullAxisCount()
    {
        int result = 0;
        for (int i = 0; i < xyPlot.getDomainAxisCount(); i++)
        {
            if (xyPlot.getDomainAxis(i) != null)
            {
                result++;
            }
        }
        
        return result;
    }
    
    public int getRangeNotNullAxisCount()
    {
        int result = 0;
        for (int i = 0; i < xyPlot.getRangeAxisCount(); i++)
        {
            if (xyPlot.getRangeAxis(i) != null)
            {
                result++;
            }
        }
        
        return result;
    }
    
    public void clearAxes()
    {
        xyPlot.clearDomainAxes();
        xyPlot.clearRangeAxes();
    }
    
    public void setDomainCrosshairVisible(boolean visible)
    {
        xyPlot.setDomainCrosshairVisible(visible);
    }
    
    public void setRangeCrosshairVisible(boolean visible)
    {
        xyPlot.setRangeCrosshairVisible(visible);
    }
    
    public void setDataset(int datasetIndex, Dataset dataset)
    {
        xyPlot.setDataset(datasetIndex, (XYDataset) dataset);
    }
    
    public void setRenderer(int rendererIndex, AbstractRenderer abstractRenderer)
    {
        // A null renderer passes the cast and clears the slot, and the annotation loop below is
        // then skipped.
        AbstractXYItemRenderer xyRenderer = (AbstractXYItemRenderer) abstractRenderer;
        
        xyPlot.setRenderer(rendererIndex, xyRenderer);
        
        // Legends inside XYTitleAnnotations take their items from the renderer
        
        if (xyRenderer != null)
        {
            // Any LegendTitle placed inside an XYTitleAnnotation is pointed at the new renderer;
            // without this it would keep listing the items of the renderer it had before.
            for (Object annotations : xyRenderer.getAnnotations())
            {
                if (annotations instanceof XYTitleAnnotation)
                {
                    Title title = ((XYTitleAnnotation) annotations).getTitle();
                    if (title instanceof LegendTitle)
                        ((LegendTitle) title).setSources(new LegendItemSource[] { xyRenderer });
                }
            }
        }
    }
    
    public AbstractRenderer getRenderer(int rendererIndex)
    {
        return (AbstractRenderer) xyPlot.getRenderer(rendererIndex);
    }
    
    public void mapDatasetToDomainAxis(int datasetIndex, int axisIndex)
    {
        xyPlot.mapDatasetToDomainAxis(datasetIndex, axisIndex);
    }
    
    public void mapDatasetToRangeAxis(int datasetIndex, int axisIndex)
    {
        xyPlot.mapDatasetToRangeAxis(datasetIndex, axisIndex);
    }
    
    public int getRendererCount()
    {
        return xyPlot.getRendererCount();
    }
    
    public void trimNullAxes()
    {
        // The current slot counts are passed to the inherited overload, which does the trimming.
        trimNullAxes(xyPlot.getDomainAxisCount(), xyPlot.getRangeAxisCount());
    }
    
    /**
     * Empties the private subplots list through reflection, which works only for plots that have
     * such a field, such as the combined plots. Domain and range axes are then reconfigured so
     * their ranges stop reflecting the removed subplots.
     */
    public void clearSubplots()
    {
        ((List) ReflectUtils.getPrivateField(xyPlot, "subplots")).clear();
        xyPlot.configureDomainAxes();
        xyPlot.configureRangeAxes();
    }
    
    public void add(Plot plot, int weight)
    {
        
        // Only combined plots accept subplots; for a plain XYPlot the call silently does nothing.
        if (xyPlot instanceof CombinedDomainXYPlot)
        {
            ((CombinedDomainXYPlot) xyPlot).add((XYPlot) plot, weight);
        }
        
        else if (xyPlot instanceof CombinedRangeXYPlot)
        {
            ((CombinedRangeXYPlot) xyPlot).add((XYPlot) plot, weight);
        }
        
    }
    
}
