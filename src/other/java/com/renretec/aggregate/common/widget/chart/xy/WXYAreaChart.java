/*
 * Draws XY area charts with four JFreeChart renderers (plain area, stacked, step and difference),
 * all created together in createPlot; setRendererType decides which one the XYPlot uses. Each
 * property setter writes its value into the renderers that support it and then fires a property
 * change under the matching V_ name. Some setters write private flags of xyAreaRenderer by
 * reflection. init reads the renderer fields, so createPlot must already have filled them. clone
 * gives the copy its own renderer objects and its own copies of the legend shapes.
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

/**
 * XY area chart widget.
 */

public class WXYAreaChart extends WXYItemRendererChart
{
  /**
   * Property names used in firePropertyChange; the context's enable bindings are built from the
   * same strings.
   */
  public static final String V_OUTLINE = "outline";
  public static final String V_ROUND_X_COORDINATES = "roundXCoordinates";
  public static final String V_XY_AREA_RENDERER_MODE = "XYAreaRendererMode";
  public static final String V_PLOT_AREA = "plotArea";
  public static final String V_RANGE_BASE = "rangeBase";
  public static final String V_SHAPES_FILLED = "shapesFilled";
  public static final String V_SHAPES_VISIBLE  = "shapesVisible";
  public static final String V_RENDERER_TYPE  = "rendererType";

  /**
   * Values accepted by setRendererType, one for each renderer field; the context offers them as
   * selection values.
   */
  public static final int AREA = 0;
  public static final int STACKED = 1;
  public static final int STEP = 2;
  public static final int DIFFERENCE = 3;

  
  /**
   * All four renderers live for the whole life of the chart, including the ones not attached to
   * the plot, so a setting made under one renderer type is still in place after switching to
   * another.
   */
  private XYAreaRenderer xyAreaRenderer;
  private StackedXYAreaRenderer2 stackedXYAreaRenderer;
  private XYStepAreaRenderer xyStepAreaRenderer;
  private XYDifferenceRenderer differenceXYRenderer;
  /**
   * Starts at 0 (AREA), which matches xyAreaRenderer, the renderer createPlot attaches first.
   */
  private int rendererType;
  /**
   * Kept here because the mode is applied by writing three private flags, and
   * getXYAreaRendererMode reads it back from this field.
   */
  private int xyAreaRendererMode = XYAreaRenderer.AREA;

  public WXYAreaChart(String id)
  {
    super(id, "xyAreaChart", WXYAreaChartContext.class, Cres.get().getString("wXYAreaChart"), "gb_component_chart_area_xy", "ls_widgets_charts_area_xy");
  }
  
  @Override
  public WXYAreaChart clone()
  {
    // cloneLegendArea always reads from this chart's renderers, so each target gets a fresh copy
    // of the original's legend shape rather than sharing it.
    WXYAreaChart clone = (WXYAreaChart) super.clone();
    AbstractXYItemRenderer existingRenderer = clone.getRenderer();
    cloneLegendArea(existingRenderer);
    
    try
    {
      // Each renderer field is replaced with its own clone, so the copy stops sharing renderer
      // objects with this chart; a CloneNotSupportedException is rethrown unchecked.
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
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  /**
   * Chooses the branch by the renderer's class and sets a copy of this chart's matching legend
   * shape on it. Plain and stacked renderers get an area shape, and the difference renderer gets a
   * line shape. A renderer of any other class is left unchanged.
   */
  private void cloneLegendArea(AbstractXYItemRenderer renderer)
  {
    if (renderer instanceof XYAreaRenderer)
      ((XYAreaRenderer) renderer).setLegendArea((Shape) CloneUtils.genericClone(xyAreaRenderer.getLegendArea()));
    else if (renderer instanceof StackedXYAreaRenderer2)
      ((StackedXYAreaRenderer2) renderer).setLegendArea((Shape) CloneUtils.genericClone(stackedXYAreaRenderer.getLegendArea()));
    else if (renderer instanceof XYDifferenceRenderer)
      ((XYDifferenceRenderer) renderer).setLegendLine((Shape) CloneUtils.genericClone(differenceXYRenderer.getLegendLine()));
  }
  
  @Override
  public AbstractXYItemRenderer getRenderer()
  {
    // Returns whichever renderer setRendererType last installed in the plot, cast to the common
    // base type.
    return (AbstractXYItemRenderer) getPlot().getRenderer();
  }

  @Override
  protected DataTable createDefaultSourceData()
  {
    // Uses the same default table as the XY line chart.
    return WXYLineChart.defaultSourceData();
  }
  
  @Override
  protected Plot createPlot()
  {
    // Creating every renderer here lets the setters reach each of them no matter which type is
    // active.
    xyAreaRenderer = new XYAreaRenderer(XYAreaRenderer.AREA);
    stackedXYAreaRenderer = new StackedXYAreaRenderer2();
    xyStepAreaRenderer = new XYStepAreaRenderer(XYStepAreaRenderer.AREA);
    differenceXYRenderer = new XYDifferenceRenderer();
    
    // The plot starts with no dataset and with the plain area renderer, which agrees with
    // rendererType 0.
    XYPlot plot  = new XYPlot(null, defaultAxis(), defaultAxis(), xyAreaRenderer);
    // A foreground alpha of 0.85 makes overlapping areas partly see-through.
    plot.setForegroundAlpha(0.85F);
    
    return plot;
  }

  @Override
  protected void init()
  {
    super.init();
    
    // Five vertices (0,-4), (3,-2), (4,4), (-4,4), (-3,-2) form a small pentagon around the
    // origin, used as the default legend icon.
    int [] polyX = new int [5];
    polyX[1] = 3;
    polyX[2] = 4;
    polyX[3] = -4;
    polyX[4] = -3;
    
    int [] polyY = new int [5];
    polyY[0] = -4;
    polyY[1] = -2;
    polyY[2] = 4;
    polyY[3] = 4;
    polyY[4] = -2;
    
    Shape legend = new Polygon(polyX, polyY, 5);
    // Goes through the override below, so the plain, stacked and difference renderers all get this
    // shape.
    setBaseLegendShape(legend);    
    
    // The difference renderer's defaults are green where the first series is above and red where
    // it is below.
    differenceXYRenderer.setPositivePaint(ChartThemeProvider.GREEN_PAINT);
    differenceXYRenderer.setNegativePaint(ChartThemeProvider.RED_PAINT);
  }
  
  public int getRendererType()
  {
    return rendererType;
  }
  
  public void setRendererType(int type)
  {
    Object oldValue = rendererType;
    
    AbstractXYItemRenderer renderer = null;
    // A type outside 0..3 matches no case, so null is passed on, and that type is still stored and
    // fired.
    switch (type)
    {
      case AREA:
        renderer = xyAreaRenderer;
        break;
        
      case STACKED:
        renderer = stackedXYAreaRenderer;
        break;
        
      case STEP:
        renderer = xyStepAreaRenderer;
        break;
        
      case DIFFERENCE:
        renderer = differenceXYRenderer;
        break;
    }
    
    // Hands the chosen renderer to the inherited setRendererCopyingProperties before the new type
    // is recorded.
    setRendererCopyingProperties(renderer);
    
    rendererType = type;
    firePropertyChange(V_RENDERER_TYPE, oldValue, type);
  }
  
  public int getXYAreaRendererMode()
  {
    return xyAreaRendererMode;
  }
  
  public void setXYAreaRendererMode(int type)
  {
    Object oldValue = xyAreaRendererMode;
    
    // Each mode sets the three private flags plotShapes, plotLines and plotArea; for example,
    // AREA_AND_SHAPES gives true, false, true. An unknown value writes no flags but is still
    // stored and fired.
    switch(type)
    {
      case XYAreaRenderer.SHAPES:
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
    // Read from the stacked renderer; the setter writes the stacked and difference renderers
    // together, so both report the same value.
    return stackedXYAreaRenderer.getRoundXCoordinates();
  }
  
  public void setRoundXCoordinates(boolean value)
  {
    Object oldValue = stackedXYAreaRenderer.getRoundXCoordinates();
    
    stackedXYAreaRenderer.setRoundXCoordinates(value);
    differenceXYRenderer.setRoundXCoordinates(value);
    
    firePropertyChange(V_ROUND_X_COORDINATES, oldValue, value); 
  }
  
  @Override
  public void setBaseLegendShape(Shape value)
  {
    // One shape serves as the legend area of the plain and stacked renderers and as the legend
    // line of the difference renderer; the step renderer is not given it.
    xyAreaRenderer.setLegendArea(value);
    stackedXYAreaRenderer.setLegendArea(value);
    differenceXYRenderer.setLegendLine(value);

    super.setBaseLegendShape(value);
  }

  public boolean isOutline()
  {
    // Read from the plain renderer; the setter writes the plain, stacked and step renderers.
    return xyAreaRenderer.isOutline();
  }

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
    // Only the step renderer has a range base.
    return xyStepAreaRenderer.getRangeBase();
  }
  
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
  
  public void setPlotArea(boolean value)
  {
    Object oldValue = xyStepAreaRenderer.getPlotArea();
    // Writes the same private plotArea flag that setXYAreaRendererMode writes, so whichever of the
    // two runs last decides it.
    ReflectUtils.setPrivateField(xyAreaRenderer, "plotArea", value);
    xyStepAreaRenderer.setPlotArea(value);
    firePropertyChange(V_PLOT_AREA, oldValue, value);
  }
  
  public boolean isShapesFilled()
  {
    return xyStepAreaRenderer.isShapesFilled();
  }
  
  public void setShapesFilled(boolean value)
  {
    Object oldValue = xyStepAreaRenderer.isShapesFilled();
    // The plain renderer's plotShapes flag follows this value; the reported old value comes from
    // the step renderer only.
    ReflectUtils.setPrivateField(xyAreaRenderer, "plotShapes", value);
    xyStepAreaRenderer.setShapesFilled(value);
    firePropertyChange(V_SHAPES_FILLED, oldValue, value);
  }
  
  public boolean getShapesVisible()
  {
    return xyStepAreaRenderer.getShapesVisible();
  }
  
  public void setShapesVisible(boolean value)
  {
    Object oldValue = xyStepAreaRenderer.getShapesVisible();
    // The plain renderer's plotLines flag follows this value, while the step and difference
    // renderers get it as shape visibility.
    ReflectUtils.setPrivateField(xyAreaRenderer, "plotLines", value);
    xyStepAreaRenderer.setShapesVisible(value);
    differenceXYRenderer.setShapesVisible(value);
    firePropertyChange(V_SHAPES_VISIBLE, oldValue, value);
  }
  
  public static final String V_NEGATIVE_PAINT = "negativePaint";
  
  public Paint getNegativePaint()
  {
    // Only the difference renderer uses this paint; init sets it to red by default.
    return differenceXYRenderer.getNegativePaint();
  }

  public void setNegativePaint(Paint value)
  {
    Object oldValue = differenceXYRenderer.getNegativePaint();
    differenceXYRenderer.setNegativePaint(value);
    firePropertyChange(V_NEGATIVE_PAINT, oldValue, value);
  }
  
  public static final String V_POSITIVE_PAINT = "positivePaint";
  
  public Paint getPositivePaint()
  {
    // Only the difference renderer uses this paint; init sets it to green by default.
    return differenceXYRenderer.getPositivePaint();
  }

  public void setPositivePaint(Paint value)
  {
    Object oldValue = differenceXYRenderer.getPositivePaint();
    differenceXYRenderer.setPositivePaint(value);
    firePropertyChange(V_POSITIVE_PAINT, oldValue, value);
  }
}
