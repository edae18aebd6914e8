/*
 * Models an arc-shaped gauge. The base class's StandardDialFrame is replaced with an ArcDialFrame,
 * and the constructor sets up one scale, one pin pointer, one dataset, the background and the
 * size; normal pointers, ranges, indicators and annotations stay empty. Because the frame is now
 * an ArcDialFrame, cloneFrame is overridden so the inherited clone copies it with the arc-frame
 * converter. The frame is exposed as the arcFrame property, which WSimpleArcGaugeContext defines
 * in place of frame.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.LinearGradientPaint;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.ArcDialFrame;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class WSimpleArcGauge extends WSimpleGauge
{
  public static final String V_ARC_FRAME = "arcFrame";

  public WSimpleArcGauge(String name)
  {
    super(name, "arcGauge", WSimpleArcGaugeContext.class, 
            Cres.get().getString("wSimpleArcGauge"), "gb_component_arcgauge", "ls_widgets_simple_arc_gauge");
    
    // getView() is non-null here because the view field initializer runs before this constructor
    // body.
    getView().setX(0.25f);
    getView().setWidth(0.5f);
    getView().setHeight(0.3f);

    // ArcDialFrame(60, 60) spans 60° to 120°, which encloses the scale below, drawn from 115°
    // clockwise by 50° down to 65°.
    ArcDialFrame dialFrame = new ArcDialFrame(60, 60);
    dialFrame.setInnerRadius(0.6);
    dialFrame.setOuterRadius(0.9);
    dialFrame.setForegroundPaint(Color.darkGray);
    dialFrame.setStroke(new BasicStroke(3f));
    frame = dialFrame;

    // The scale runs from 0 to 100; the major tick increment of 10 passed here is replaced by 25
    // two lines down, so labels fall at 0, 25, 50, 75 and 100.
    StandardDialScale scale = new StandardDialScale(0, 100, 115, -50, 10, 4);
    scale.setTickRadius(0.88);
    scale.setTickLabelOffset(0.07);
    scale.setMajorTickIncrement(25);
    scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 9));
    scales.put(0, scale);

    // The no-argument Pin follows dataset 0, the single dataset added at the end of this
    // constructor.
    DialPointer needle = new DialPointer.Pin();
    ((DialPointer.Pin)needle).setRadius(0.82);
    pinPointers.add((DialPointer.Pin)needle);
    
    setWidth(200);
    setHeight(150);
    
    gaugeBackground = new DialBackground(new LinearGradientPaint(0, 0, 0, 100, new float[]{0, 1}, new Color[]{
          new Color(0xFF, 0xFF, 0xFF), new Color(0xAA, 0xAA, 0xDC)}));
    gaugeBackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
    
    datasets.add(new DefaultValueDataset(35.0));
  }

  @Override
  protected void cloneFrame(WSimpleGauge clone)
  {
    clone.frame = (AbstractDialLayer)new DefaultFormatConverter(ArcDialFrame.class, ChartConverters.VFT_ARC_FRAME).clone((ArcDialFrame)frame, true);
  }

  public ArcDialFrame getArcFrame()
  {
    return (ArcDialFrame)frame;
  }

  public void setArcFrame(ArcDialFrame frame)
  {
    Object old = this.frame;
    this.frame = frame;
    
    firePropertyChange(V_ARC_FRAME, old, frame);
  }

  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.GAUGES;
  }
}
