/*
 * Exposes the ring properties of a library RingPlot as bean properties of a chart component. Each
 * setter reads the current value through its getter, writes the new value to the plot, then fires
 * a property change under the matching V_ name. WRingChartContext registers its properties under
 * those same names.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;

import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.RingPlot;

/**
 * A ring chart: a pie chart drawn as a ring, its sections separated by lines.
 */
public class WRingChart extends WPieChart<RingPlot>
{
  public static final String V_SECTION_DEPTH = "sectionDepth";
  public static final String V_SEPARATORS_VISIBLE = "separatorsVisible";
  public static final String V_SEPARATOR_PAINT = "separatorPaint";
  public static final String V_SEPARATOR_STROKE = "separatorStroke";
  public static final String V_INNER_SEPARATOR_EXTENSION = "innerSeparatorExtension";
  public static final String V_OUTER_SEPARATOR_EXTENSION = "outerSeparatorExtension";
  
  /**
   * Hands the pie chart base the name, a fixed type key, the context class WRingChartContext and a
   * localized title.
   */
  public WRingChart(String name)
  {
    super(name, "ringChart", WRingChartContext.class, Cres.get().getString("wRingChart"), "gb_component_chart_pie", "ls_widgets_charts_pie");
  }
  
  /**
   * The ring plot is the only plot of a ring chart: it is never drawn in 3D.
   */
  @Override
  protected Plot createPlot()
  {
    super.createPlot();
    return new RingPlot();
  }
  
  private RingPlot ring()
  {
    // The return type comes from the RingPlot type argument of WPieChart, so no cast is needed
    // here, and createPlot supplies the instance.
    return getPlot();
  }
  
  public double getSectionDepth()
  {
    return ring().getSectionDepth();
  }
  
  public void setSectionDepth(double sectionDepth)
  {
    // The old value must be read before the plot changes; afterwards the getter would already
    // return the new one.
    double old = getSectionDepth();
    ring().setSectionDepth(sectionDepth);
    firePropertyChange(V_SECTION_DEPTH, old, sectionDepth);
  }
  
  public boolean isSeparatorsVisible()
  {
    return ring().getSeparatorsVisible();
  }
  
  public void setSeparatorsVisible(boolean visible)
  {
    boolean old = isSeparatorsVisible();
    // The value lives only in the library plot. This class keeps no fields of its own, so getters
    // always reflect the plot.
    ring().setSeparatorsVisible(visible);
    firePropertyChange(V_SEPARATORS_VISIBLE, old, visible);
  }
  
  public Paint getSeparatorPaint()
  {
    return ring().getSeparatorPaint();
  }
  
  public void setSeparatorPaint(Paint paint)
  {
    Paint old = getSeparatorPaint();
    ring().setSeparatorPaint(paint);
    firePropertyChange(V_SEPARATOR_PAINT, old, paint);
  }
  
  public Stroke getSeparatorStroke()
  {
    return ring().getSeparatorStroke();
  }
  
  public void setSeparatorStroke(Stroke stroke)
  {
    Stroke old = getSeparatorStroke();
    ring().setSeparatorStroke(stroke);
    firePropertyChange(V_SEPARATOR_STROKE, old, stroke);
  }
  
  public double getInnerSeparatorExtension()
  {
    return ring().getInnerSeparatorExtension();
  }
  
  public void setInnerSeparatorExtension(double percent)
  {
    double old = getInnerSeparatorExtension();
    ring().setInnerSeparatorExtension(percent);
    firePropertyChange(V_INNER_SEPARATOR_EXTENSION, old, percent);
  }
  
  public double getOuterSeparatorExtension()
  {
    return ring().getOuterSeparatorExtension();
  }
  
  public void setOuterSeparatorExtension(double percent)
  {
    // Same read, write, fire order as the other setters; the property change carries both the old
    // and the new percentage.
    double old = getOuterSeparatorExtension();
    ring().setOuterSeparatorExtension(percent);
    firePropertyChange(V_OUTER_SEPARATOR_EXTENSION, old, percent);
  }
}
