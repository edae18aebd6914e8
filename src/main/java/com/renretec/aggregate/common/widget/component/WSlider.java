/*
 * Holds the settings of a slider widget: current value, orientation, range, tick spacing, three
 * paint flags and a map from positions to custom label text. Each setter saves the old value,
 * stores the new one exactly as passed and fires a property change named after the field. The
 * constructor turns the paint flags on through their setters. clone gives the copy a label map
 * from CloneUtils.deepClone.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.context.WSliderContext;

import java.util.Hashtable;
import java.util.Map;

public class WSlider extends WAbstractComponent
{
  private int value;
  private int orientation;
  /**
   * The default range runs from 0 to 100; with spacings of 5 and 20 that span splits into 20 minor
   * steps and 5 major steps.
   */
  private int minimum = 0;
  private int maximum = 100;
  private int minorTickSpacing = 5;
  private int majorTickSpacing = 20;
  private boolean paintTrack;
  /**
   * The three paint flags start false here and are switched to true by the constructor.
   */
  private boolean paintTicks;
  private boolean paintLabels;
  /**
   * The default Hashtable throws NullPointerException on a null key or value; a map passed to
   * setCustomLabels replaces it and may behave differently.
   */
  private Map<Integer, String> customLabels = new Hashtable<Integer, String>();
  
  public WSlider(String name)
  {
    super(name, "slider", WSliderContext.class, Cres.get().getString("wSlider"), "gb_component_slider", "ls_widgets_slider");
    
    // Going through the setters means construction raises paintLabels, paintTicks and paintTrack
    // changes from false to true.
    setPaintLabels(true);
    setPaintTicks(true);
    setPaintTrack(true);
  }
  
  public int getValue()
  {
    return value;
  }
  
  public void setValue(int value)
  {
    // The value is not compared with minimum or maximum: with the default range, setValue(150)
    // stores 150.
    int oldValue = this.value;
    this.value = value;
    firePropertyChange("value", oldValue, this.value);
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(int orientation)
  {
    int oldOrientation = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", oldOrientation, orientation);
  }
  
  public int getMinimum()
  {
    return minimum;
  }
  
  public void setMinimum(int minimum)
  {
    int oldMinimum = this.minimum;
    this.minimum = minimum;
    firePropertyChange("minimum", oldMinimum, minimum);
  }
  
  public int getMaximum()
  {
    return maximum;
  }
  
  public void setMaximum(int maximum)
  {
    int oldMaximum = this.maximum;
    this.maximum = maximum;
    firePropertyChange("maximum", oldMaximum, maximum);
  }
  
  public int getMinorTickSpacing()
  {
    return minorTickSpacing;
  }
  
  public void setMinorTickSpacing(int minorTickSpacing)
  {
    int oldMTS = this.minorTickSpacing;
    this.minorTickSpacing = minorTickSpacing;
    firePropertyChange("minorTickSpacing", oldMTS, this.minorTickSpacing);
  }
  
  public int getMajorTickSpacing()
  {
    return majorTickSpacing;
  }
  
  public void setMajorTickSpacing(int majorTickSpacing)
  {
    int oldMTS = this.majorTickSpacing;
    this.majorTickSpacing = majorTickSpacing;
    firePropertyChange("majorTickSpacing", oldMTS, this.majorTickSpacing);
  }
  
  public boolean isPaintTrack()
  {
    return paintTrack;
  }
  
  public void setPaintTrack(boolean paintTrack)
  {
    boolean oldPT = this.paintTrack;
    this.paintTrack = paintTrack;
    firePropertyChange("paintTrack", oldPT, paintTrack);
  }
  
  public boolean isPaintTicks()
  {
    return paintTicks;
  }
  
  public void setPaintTicks(boolean paintTicks)
  {
    boolean oldPT = this.paintTicks;
    this.paintTicks = paintTicks;
    firePropertyChange("paintTicks", oldPT, paintTicks);
  }
  
  public boolean isPaintLabels()
  {
    return paintLabels;
  }
  
  public void setPaintLabels(boolean paintLabels)
  {
    boolean oldPL = this.paintLabels;
    this.paintLabels = paintLabels;
    firePropertyChange("paintLabels", oldPL, this.paintLabels);
  }
  
  public Map<Integer, String> getCustomLabels()
  {
    return customLabels;
  }
  
  public void setCustomLabels(Map<Integer, String> customLabels)
  {
    Map<Integer, String> oldCL = this.customLabels;
    this.customLabels = customLabels;
    firePropertyChange("customLabels", oldCL, customLabels);
  }
  
  @Override
  public WSlider clone()
  {
    WSlider clone = (WSlider)super.clone();
    // The label map is reassigned to what CloneUtils.deepClone returns instead of the reference
    // super.clone brings over.
    clone.customLabels = CloneUtils.deepClone(customLabels);
    return clone;
  }
}
