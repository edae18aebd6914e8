/*
 * Holds the editable model of a dial gauge as JFreeChart dial layers (background, frame, cap,
 * scales, ranges, pointers, indicators and annotations), plus the value datasets and view
 * settings. The one-argument constructor builds a complete two-needle default, while the
 * six-argument one lets subclasses such as WSimpleArcGauge supply their own ids and layers and
 * only installs a StandardDialFrame. Each setter swaps its field and fires a property change named
 * by a WSimpleGaugeContext constant, which keeps the component in step with the context's
 * variables. clone produces an independent copy and delegates the frame to the overridable
 * cloneFrame hook.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;

import java.awt.Color;
import java.awt.Font;
import java.awt.LinearGradientPaint;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class WSimpleGauge extends WAbstractComponent
{
  protected DialBackground gaugeBackground;
  /**
   * Typed as AbstractDialLayer so subclasses can store a frame other than StandardDialFrame;
   * getFrame casts it, getFrameInternal does not.
   */
  protected AbstractDialLayer frame;
  /**
   * Created by the initializer, so both constructors start with a cap.
   */
  private DialCap cap = new DialCap();
  /**
   * Keys match the integer datasetIndex column that the context's map format defines;
   * LinkedHashMap keeps insertion order, which clone preserves.
   */
  protected Map<Integer, StandardDialScale> scales = new LinkedHashMap<Integer, StandardDialScale>();
  protected List<DialPointer.Pointer> normalPointers = new LinkedList<DialPointer.Pointer>();
  protected List<DialPointer.Pin> pinPointers = new LinkedList<DialPointer.Pin>();
  protected List<DialValueIndicator> indicators = new LinkedList<DialValueIndicator>();
  protected List<DialTextAnnotation> annotations = new LinkedList<DialTextAnnotation>();
  protected List<StandardDialRange> ranges = new LinkedList<StandardDialRange>();
  /**
   * Pointers, pins and indicators refer to entries here by list position, for example Pointer(0)
   * and Pin(1) in the default gauge.
   */
  protected List<DefaultValueDataset> datasets = new LinkedList<DefaultValueDataset>();
  /**
   * Initialized before any constructor body runs, so subclass constructors can call getView()
   * without a null check.
   */
  protected SimpleGaugeView view = new SimpleGaugeView();

  public WSimpleGauge(String name)
  {
    super(name, "gauge", WSimpleGaugeContext.class, Cres.get().getString("wSimpleGauge"), "gb_component_gauge", "ls_widgets_simple_gauge");
    
    frame = new StandardDialFrame();
    
    setWidth(200);
    setHeight(200);
    
    gaugeBackground = new DialBackground(new LinearGradientPaint(0, 0, 0, 100, new float[]{0, 1}, new Color[]{
            new Color(0xFF, 0xFF, 0xFF), new Color(0xAA, 0xAA, 0xDC)}));
    gaugeBackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
    // Pointer 0 follows dataset 0 (35.0) and the pin created next follows dataset 1 (7.0), so the
    // default gauge shows two needles reading different values.
    normalPointers.add(new DialPointer.Pointer(0));

    DialPointer.Pin pin = new DialPointer.Pin(1);
    pin.setRadius(0.35);
    pinPointers.add(pin);
    
    // The main scale runs from 0 to 100, starting at -120° and sweeping 300° clockwise; the 10 and
    // 4 passed here are overridden right after, leaving major ticks every 20 with 5 minor ticks
    // between them.
    StandardDialScale scale1 = new StandardDialScale(0, 100, -120, -300, 10, 4);
    scale1.setMajorTickIncrement(20);
    scale1.setMinorTickCount(5);
    scale1.setTickRadius(0.88);
    scale1.setTickLabelOffset(0.2);
    scale1.setTickLabelFont(new Font("Dialog", Font.PLAIN, 10));
    scales.put(0, scale1);
    
    // The inner scale runs from 0 to 10, starting at 100° and sweeping 100° clockwise, with major
    // ticks every 2; its smaller tick radius places it inside the main scale.
    StandardDialScale scale2 = new StandardDialScale(0, 10, 100, -100, 2, 4);
    scale2.setTickLabelFont(new Font("Dialog", Font.PLAIN, 8));
    scale2.setTickRadius(0.45);
    scale2.setTickLabelOffset(0.13);
    scales.put(1, scale2);
    
    // The three ranges share the 0.52 to 0.54 radius band and split 0 to 100 into green 0 to 50,
    // orange 50 to 80 and red 80 to 100.
    StandardDialRange red = new StandardDialRange(80, 100, Color.RED);
    red.setInnerRadius(0.52);
    red.setOuterRadius(0.54);
    ranges.add(red);

    StandardDialRange orange = new StandardDialRange(50, 80, Color.ORANGE);
    orange.setInnerRadius(0.52);
    orange.setOuterRadius(0.54);
    ranges.add(orange);

    StandardDialRange green = new StandardDialRange(0, 50, Color.GREEN);
    green.setInnerRadius(0.52);
    green.setOuterRadius(0.54);
    ranges.add(green);
    
    DialTextAnnotation annotation = new DialTextAnnotation("Value");
    annotation.setFont(new Font("Dialog", Font.BOLD, 14));
    annotation.setRadius(0.7);
    annotations.add(annotation);
    
    // Shows the numeric value of dataset 0, the same value the normal pointer follows.
    DialValueIndicator indicator = new DialValueIndicator(0);
    indicator.setRadius(0.5);
    indicator.setFont(new Font("Dialog", Font.PLAIN, 10));
    indicators.add(indicator);
    
    datasets.add(new DefaultValueDataset(35.0));
    datasets.add(new DefaultValueDataset(7.0));
  }
  
  /**
   * Installs only a StandardDialFrame; the background stays null and the layer lists and datasets
   * stay empty until the subclass constructor fills them, while cap and view come from their field
   * initializers.
   */
  @SuppressWarnings("unchecked")
  public WSimpleGauge(String name, String componentId, @SuppressWarnings("rawtypes") Class<? extends WSimpleGaugeContext> contextClass, String description, String icon, String helpId)
  {
    super(name, componentId, contextClass, description, icon, helpId);
    
    frame = new StandardDialFrame();
  }

  /**
   * Returns the live list, so editing it in place fires no property change; only setNormalPointers
   * notifies listeners, and the other collection getters behave the same way.
   */
  public List<DialPointer.Pointer> getNormalPointers()
  {
    return normalPointers;
  }

  /**
   * Replaces the whole list and fires V_NORMAL_POINTERS with the old and new lists; the setters
   * below follow the same pattern, each with its own context constant.
   */
  public void setNormalPointers(List<DialPointer.Pointer> normalPointers)
  {
    Object old = this.normalPointers;
    this.normalPointers = normalPointers;
    firePropertyChange(WSimpleGaugeContext.V_NORMAL_POINTERS, old, normalPointers);
  }

  public DialBackground getGaugeBackground()
  {
    return gaugeBackground;
  }

  public void setGaugeBackground(DialBackground gaugeBackground)
  {
    Object old = this.gaugeBackground;
    this.gaugeBackground = gaugeBackground;
    firePropertyChange(WSimpleGaugeContext.V_GAUGE_BACKGROUND, old, gaugeBackground);
  }

  /**
   * Returns the frame uncast, so it works for any frame type.
   */
  public AbstractDialLayer getFrameInternal()
  {
    return frame;
  }
  
  /**
   * Throws ClassCastException when the frame is not a StandardDialFrame, such as the ArcDialFrame
   * that WSimpleArcGauge installs; use getFrameInternal there.
   */
  public StandardDialFrame getFrame()
  {
    return (StandardDialFrame)frame;
  }

  public void setFrame(StandardDialFrame frame)
  {
    Object old = this.frame;
    this.frame = frame;
    firePropertyChange(WSimpleGaugeContext.V_FRAME, old, frame);
  }

  public DialCap getCap()
  {
    return cap;
  }

  public void setCap(DialCap cap)
  {
    Object old = this.cap;
    this.cap = cap;
    firePropertyChange(WSimpleGaugeContext.V_DIAL_CAP, old, cap);
  }

  public Map<Integer, StandardDialScale> getScales()
  {
    return scales;
  }

  public void setScales(Map<Integer, StandardDialScale> scales)
  {
    Object old = this.scales;
    this.scales = scales;
    firePropertyChange(WSimpleGaugeContext.V_SCALES, old, scales);
  }

  public List<DialPointer.Pin> getPinPointers()
  {
    return pinPointers;
  }

  public void setPinPointers(List<DialPointer.Pin> pinPointers)
  {
    Object old = this.pinPointers;
    this.pinPointers = pinPointers;
    firePropertyChange(WSimpleGaugeContext.V_PIN_POINTERS, old, pinPointers);
  }

  public List<DialValueIndicator> getIndicators()
  {
    return indicators;
  }

  public void setIndicators(List<DialValueIndicator> indicators)
  {
    Object old = this.indicators;
    this.indicators = indicators;
    firePropertyChange(WSimpleGaugeContext.V_DIAL_VALUE_INDICATOR, old, indicators);
  }

  public List<DialTextAnnotation> getAnnotations()
  {
    return annotations;
  }

  public void setAnnotations(List<DialTextAnnotation> annotations)
  {
    Object old = this.annotations;
    this.annotations = annotations;
    firePropertyChange(WSimpleGaugeContext.V_DIAL_TEXT_ANNOTATION, old, annotations);
  }

  public List<StandardDialRange> getRanges()
  {
    return ranges;
  }

  public void setRanges(List<StandardDialRange> ranges)
  {
    Object old = this.ranges;
    this.ranges = ranges;
    firePropertyChange(WSimpleGaugeContext.V_RANGES, old, ranges);
  }

  public List<DefaultValueDataset> getDatasets()
  {
    return datasets;
  }

  public void setDatasets(List<DefaultValueDataset> datasets)
  {
    Object old = this.datasets;
    this.datasets = datasets;
    firePropertyChange(WSimpleGaugeContext.V_DATASETS, old, datasets);
  }

  /**
   * Deep copy: every layer and the view are copied through their format converters so the clone
   * shares no mutable dial object or view with this gauge; any failure is rethrown unchecked.
   */
  @Override
  public WSimpleGauge clone()
  {
    try
    {
      // super.clone() copies field references only, so each collection below is replaced by a new
      // one before it is filled; adding to the inherited reference would change this gauge's own
      // collections.
      WSimpleGauge clone = (WSimpleGauge)super.clone();
      
      clone.gaugeBackground = (DialBackground)new DefaultFormatConverter(DialBackground.class, ChartConverters.VFT_DIAL_BACKGROUND).clone(gaugeBackground, true);
      
      // Delegated because the frame's concrete class decides which converter can copy it.
      cloneFrame(clone);
      
      clone.cap = (DialCap)new DefaultFormatConverter(DialCap.class, ChartConverters.VFT_DIAL_CAP).clone(cap, true);

      // Keys are reused as they are; only the scale values are copied, in the original key order.
      clone.scales = new LinkedHashMap<Integer, StandardDialScale>();
      for (Map.Entry<Integer, StandardDialScale> entry : scales.entrySet())
      {
        StandardDialScale scale = (StandardDialScale)new DefaultFormatConverter(StandardDialScale.class, ChartConverters.VFT_SCALES_SCALE).clone(entry.getValue(), true);
        clone.scales.put(entry.getKey(), scale);
      }
      
      clone.normalPointers = new LinkedList<DialPointer.Pointer>();
      for (DialPointer.Pointer pointer : normalPointers)
      {
        DialPointer.Pointer newPointer = (DialPointer.Pointer)new DefaultFormatConverter(DialPointer.Pointer.class, ChartConverters.VFT_NORMAL_POINTERS).clone(pointer, true);
        clone.normalPointers.add(newPointer);
      }

      clone.pinPointers = new LinkedList<DialPointer.Pin>();
      for (DialPointer.Pin pointer : pinPointers)
      {
        DialPointer.Pin newPointer = (DialPointer.Pin)new DefaultFormatConverter(DialPointer.Pin.class, ChartConverters.VFT_PIN_POINTERS).clone(pointer, true);
        clone.pinPointers.add(newPointer);
      }
      
      clone.indicators = new LinkedList<DialValueIndicator>();
      for (DialValueIndicator indicator : indicators)
      {
        DialValueIndicator newIndicator = (DialValueIndicator)new DefaultFormatConverter(DialValueIndicator.class, ChartConverters.VFT_DIAL_VALUE_INDICATOR).clone(indicator, true);
        clone.indicators.add(newIndicator);
      }

      clone.annotations = new LinkedList<DialTextAnnotation>();
      for (DialTextAnnotation annotation : annotations)
      {
        DialTextAnnotation newAnnotation = (DialTextAnnotation)new DefaultFormatConverter(DialTextAnnotation.class, ChartConverters.VFT_DIAL_TEXT_ANNOTATION).clone(annotation, true);
        clone.annotations.add(newAnnotation);
      }

      clone.ranges = new LinkedList<StandardDialRange>();
      for (StandardDialRange range : ranges)
      {
        StandardDialRange newRange = (StandardDialRange)new DefaultFormatConverter(StandardDialRange.class, ChartConverters.VFT_RANGES).clone(range, true);
        clone.ranges.add(newRange);
      }
      
      clone.datasets = new LinkedList<DefaultValueDataset>();
      for (DefaultValueDataset dataset : datasets)
      {
        DefaultValueDataset newDataset = (DefaultValueDataset)new DefaultFormatConverter(DefaultValueDataset.class, ChartConverters.VFT_VALUE_DATASET).clone(dataset, true);
        clone.datasets.add(newDataset);
      }
      
      clone.view = (SimpleGaugeView)new DefaultFormatConverter(SimpleGaugeView.class, SimpleGaugeView.FORMAT).clone(view, true);
      return clone;
    } catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The base version casts to StandardDialFrame; subclasses that store another frame type override
   * it, as WSimpleArcGauge does.
   */
  protected void cloneFrame(WSimpleGauge clone)
  {
    clone.frame = (AbstractDialLayer)new DefaultFormatConverter(StandardDialFrame.class, ChartConverters.VFT_DIAL_FRAME).clone((StandardDialFrame)frame, true);
  }

  public SimpleGaugeView getView()
  {
    return view;
  }

  /**
   * Fires V_VIEW, the same name the context gives the view variable.
   */
  public void setView(SimpleGaugeView v)
  {
    Object old = this.view;
    this.view = v;
    firePropertyChange(WSimpleGaugeContext.V_VIEW, old, v);
  }

  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.GAUGES;
  }
  
}
