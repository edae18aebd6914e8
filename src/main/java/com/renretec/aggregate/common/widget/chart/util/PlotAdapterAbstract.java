/*
 * Gives one interface over JFreeChart plots for axes, datasets, renderers, crosshairs and
 * subplots, so callers need not know the plot's concrete class. A subclass wraps one plot and
 * implements the abstract accessors, and prototype(plot) yields a new adapter of the same kind
 * bound to another plot. clearRenderers, clearDatasets and trimNullAxes are written only in terms
 * of those accessors.
 */
package com.renretec.aggregate.common.widget.chart.util;

import java.util.ArrayList;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.data.general.Dataset;

public abstract class PlotAdapterAbstract
{
    /**
     * Sets each renderer slot to null, one index at a time; the count is read again on every pass.
     */
    public void clearRenderers()
    {
        for (int i = 0; i < getRendererCount(); i++)
        {
            setRenderer(i, null);
        }
    }

    public void clearDatasets()
    {
        for (int i = 0; i < getDatasetCount(); i++)
        {
            setDataset(i, null);
        }
    }

    
    /**
     * Compacts the axes so the non-null ones take indices 0, 1 and so on in their old order. For
     * example, domain axes [A, null, B] become [A, B], with B moving from index 2 to 1. The axes
     * are collected before clearAxes, because the getters no longer return them afterwards. Only
     * axes move; no dataset mapping call is made here.
     */
    protected void trimNullAxes(int domainAxisCount, int rangeAxisCount)
    {
        ArrayList<Axis> domainAxes = new ArrayList(domainAxisCount);
        
        for (int i = 0; i < domainAxisCount; i++)
        {
            if (getDomainAxis(i) != null)
            {
                domainAxes.add(getDomainAxis(i));
            }
        }
        
        ArrayList<Axis> rangeAxes = new ArrayList(rangeAxisCount);
        
        for (int i = 0; i < rangeAxisCount; i++)
        {
            if (getRangeAxis(i) != null)
            {
                rangeAxes.add(getRangeAxis(i));
            }
        }
        
        clearAxes();        
        
        for (int i = 0; i < domainAxes.size(); i++)
        {
            setDomainAxis(i, domainAxes.get(i));
        }
        
        for (int i = 0; i < rangeAxes.size(); i++)
        {
            // The cast holds because the list was filled from getRangeAxis, which returns
            // ValueAxis.
            setRangeAxis(i, (ValueAxis) rangeAxes.get(i));
        }
    }
    
    /**
     * Factory that returns an adapter of the implementing kind wrapping the given plot.
     */
    public abstract PlotAdapterAbstract prototype(Plot plot);
    
    public abstract Axis getDomainAxis(int axisIndex);
    
    public abstract void setDomainAxis(int domainAxisIndex, Axis domainAxis);
    
    public abstract ValueAxis getRangeAxis(int axisIndex);
    
    public abstract void setRangeAxis(int rangeAxisIndex, ValueAxis rangeAxis);
    
    public abstract int getDatasetCount();
    
    public abstract Dataset getDataset(int datasetIndex);
    
    public abstract Axis getDomainAxisForDataset(int datasetIndex);
    
    public abstract ValueAxis getRangeAxisForDataset(int datasetIndex);
    
    public abstract int getDomainNotNullAxisCount();
    
    public abstract int getRangeNotNullAxisCount();
    
    public abstract void clearAxes();
    
    public abstract void setDomainCrosshairVisible(boolean visible);
    
    public abstract void setRangeCrosshairVisible(boolean visible);
    
    public abstract void setDataset(int datasetIndex, Dataset dataset);
    
    public abstract void setRenderer(int rendererIndex, AbstractRenderer renderer);
    
    public abstract AbstractRenderer getRenderer(int rendererIndex);
    
    public abstract void mapDatasetToDomainAxis(int datasetIndex, int axisIndex);
    
    public abstract void mapDatasetToRangeAxis(int datasetIndex, int axisIndex);
    
    public abstract int getRendererCount();
    
    /**
     * Subclasses supply the axis slot counts and delegate to the protected overload.
     */
    public abstract void trimNullAxes();
    
    public abstract void clearSubplots();
    
    public abstract void add(Plot plot, int weight);
    
}
