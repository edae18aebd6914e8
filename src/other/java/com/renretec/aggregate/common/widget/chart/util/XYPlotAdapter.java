/*
 * Adapts an XYPlot to PlotAdapterAbstract, with most methods forwarding to the same call on the
 * wrapped plot. The shared prototype wraps null, so it serves only for prototype(plot), which
 * returns an adapter bound to a real plot. Arguments are cast to the XY types: domain axes to
 * ValueAxis, datasets to XYDataset, renderers to AbstractXYItemRenderer and added plots to XYPlot.
 * Other types fail with ClassCastException.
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
    private static XYPlotAdapter prototype = new XYPlotAdapter(null);
    
    /**
     * The plot every instance method dereferences; it is set once in the constructor.
     */
    private XYPlot xyPlot;
    
    /**
     * This method returns an instance of {@link XYPlotAdapter} which doesn't have reference
     * to an external {@link XYPlot}
     *  
     * @return the shared prototype adapter
     */
    public static XYPlotAdapter getPrototype()
    {
        return prototype;
    }
    
    public XYPlotAdapter(XYPlot plot)
    {
        this.xyPlot = plot;
    }
    
    /**
     * The cast accepts an XYPlot or any of its subclasses, including the combined plots that add
     * handles.
     */
    public PlotAdapterAbstract prototype(Plot plot)
    {
        return new XYPlotAdapter((XYPlot) plot);
    }
    
    public Axis getDomainAxis(int axisIndex)
    {
        return xyPlot.getDomainAxis(axisIndex);
    }
    
    public void setDomainAxis(int domainAxisIndex, Axis domainAxis)
    {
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
     * Counts only the filled slots, so slots [A, null, B] give 2 while getDomainAxisCount reports
     * 3.
     */
    public int getDomainNotNullAxisCount()
    {
        int result = 0;
        
        for (int i = 0; i < xyPlot.getDomainAxisCount(); i++)
        {
            if (xyPlot.getDomainAxis(i) != null) result++;
        }
        
        
        return result;
    }
    
    public int getRangeNotNullAxisCount()
    {
        int result = 0;
        
        for (int i = 0; i < xyPlot.getRangeAxisCount(); i++)
        {
            if (xyPlot.getRangeAxis(i) != null) result++;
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
    
    /**
     * A null renderer clears the slot and skips the annotation loop. For a non-null one, any
     * legend drawn inside the plot as an XYTitleAnnotation is pointed at this renderer alone, so
     * it lists only this renderer's series.
     */
    public void setRenderer(int rendererIndex, AbstractRenderer renderer)
    {
        AbstractXYItemRenderer xyRenderer = (AbstractXYItemRenderer) renderer;
        
        xyPlot.setRenderer(rendererIndex, xyRenderer);
        
        if (xyRenderer != null)
        {
            for (Object annotations :  xyRenderer.getAnnotations())
            {
                if (annotations instanceof XYTitleAnnotation)
                {
                    Title title = ((XYTitleAnnotation) annotations).getTitle();
                
                    if (title instanceof LegendTitle)
                    {
                        ((LegendTitle) title).setSources(new LegendItemSource[] { xyRenderer });
                    }
                }
            }
        }
    }
    
    public AbstractRenderer getRenderer(int rendererIndex)
    {
        // The cast assumes every renderer in the plot extends AbstractRenderer.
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
    
    /**
     * Passes the full slot counts, null slots included, so the base method checks every index.
     */
    public void trimNullAxes()
    {
        trimNullAxes(xyPlot.getDomainAxisCount(), xyPlot.getRangeAxisCount());
    }
    
    /**
     * Empties the plot's private "subplots" list in place through reflection, bypassing the
     * combined plot's own remove methods. It then reconfigures the domain and range axes so they
     * no longer reflect the removed subplots.
     */
    public void clearSubplots()
    {
        ((List) ReflectUtils.getPrivateField(xyPlot, "subplots")).clear();
        
        xyPlot.configureDomainAxes();
        xyPlot.configureRangeAxes();
    }
    
    /**
     * Adds a subplot with the given weight only when the wrapped plot is a combined XY plot; for
     * any other plot the call does nothing.
     */
    public void add(Plot plot, int weight)
    {
        if (xyPlot instanceof CombinedDomainXYPlot)
        {
            ((CombinedDomainXYPlot) xyPlot).add((XYPlot) plot, weight);
        } else if (xyPlot instanceof CombinedRangeXYPlot)
        {
            ((CombinedRangeXYPlot) xyPlot).add((XYPlot) plot, weight);
        }
    }
    
}
