/*
 * Holds the settings of a progress-bar widget component: the value with its minimum and maximum,
 * the orientation as a SwingConstants value, and whether text is painted. Each setter stores its
 * value as given and fires a property change with the old and new values.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WProgressBarContext;
import javax.swing.SwingConstants;

/**
 * A bar showing a value between a minimum and a maximum.
 */
public class WProgressBar extends WAbstractComponent
{
  /**
   * Property name used by setValue's event.
   */
  public static final String V_VALUE = "value";
  
  /**
   * The value starts at 0 within a default range of 0 to 100. The setters do not keep minimum ≤
   * value ≤ maximum, so a caller that changes the range must set the value too.
   */
  private int value = 0;
  private int minimum = 0;
  private int maximum = 100;
  /**
   * Horizontal by default; setOrientation accepts any int.
   */
  private int orientation = SwingConstants.HORIZONTAL;
  private boolean stringPainted = false;
  
  public WProgressBar(String name)
  {
    super(name, "progressBar", WProgressBarContext.class, Cres.get().getString("wProgressBar"), "gb_component_progressbar", "ls_widgets_progress_bar");
  }
  
  public int getValue()
  {
    return value;
  }
  
  public void setValue(int value)
  {
    int old = this.value;
    this.value = value;
    firePropertyChange(V_VALUE, old, value);
  }
  
  public int getMinimum()
  {
    return minimum;
  }
  
  public void setMinimum(int minimum)
  {
    int old = this.minimum;
    this.minimum = minimum;
    firePropertyChange("minimum", old, minimum);
  }
  
  public int getMaximum()
  {
    return maximum;
  }
  
  public void setMaximum(int maximum)
  {
    int old = this.maximum;
    this.maximum = maximum;
    firePropertyChange("maximum", old, maximum);
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(int orientation)
  {
    int old = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", old, orientation);
  }
  
  public boolean isStringPainted()
  {
    return stringPainted;
  }
  
  public void setStringPainted(boolean stringPainted)
  {
    boolean old = this.stringPainted;
    this.stringPainted = stringPainted;
    firePropertyChange("stringPainted", old, stringPainted);
  }
  
  @Override
  public WProgressBar clone()
  {
    return (WProgressBar) super.clone();
  }
}
