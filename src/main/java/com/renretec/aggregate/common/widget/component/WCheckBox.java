/*
 * Models a check box: a selected flag and a horizontal alignment added to the text handling of
 * WTextComponent, with each change reported through firePropertyChange.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WCheckBoxContext;
import javax.swing.SwingConstants;

/**
 * A check box with a text.
 */
public class WCheckBox extends WTextComponent
{
  public static final String V_SELECTED = "selected";
  
  private boolean selected = false;
  /**
   * Defaults to SwingConstants.LEADING, while WButton defaults to CENTER.
   */
  private int horizontalAlignment = SwingConstants.LEADING;
  
  public WCheckBox(String name)
  {
    super(name, "checkBox", WCheckBoxContext.class, Cres.get().getString("wCheckBox"), "gb_component_checkbox", "ls_widgets_check_box");
    // The box's text starts equal to its name.
    setText(name);
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public void setSelected(boolean selected)
  {
    boolean old = this.selected;
    this.selected = selected;
    firePropertyChange(V_SELECTED, old, selected);
  }
  
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    int old = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", old, horizontalAlignment);
  }
  
  @Override
  public WCheckBox clone()
  {
    // Only narrows the return type: both of this class's own fields are primitives, so the copy
    // made by super.clone needs no further work.
    return (WCheckBox) super.clone();
  }
}
