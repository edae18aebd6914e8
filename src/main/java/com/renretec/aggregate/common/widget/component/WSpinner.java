/*
 * Holds the integer value of a spinner widget component. setValue fires a "value" property change
 * with the old and new values.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WSpinnerContext;

/**
 * A field with arrows to step an integer value.
 */
public class WSpinner extends WAbstractComponent
{
  public static final String V_VALUE = "value";
  
  /**
   * Boxed Integer, so null can be stored; it starts at 0.
   */
  private Integer value = 0;
  
  public WSpinner(String name)
  {
    super(name, "spinner", WSpinnerContext.class, Cres.get().getString("wSpinner"), "gb_component_spinner", "ls_widgets_spinner");
  }
  
  public Integer getValue()
  {
    return value;
  }
  
  public void setValue(Integer value)
  {
    Integer old = this.value;
    this.value = value;
    firePropertyChange(V_VALUE, old, value);
  }
  
  @Override
  public WSpinner clone()
  {
    return (WSpinner) super.clone();
  }
}
