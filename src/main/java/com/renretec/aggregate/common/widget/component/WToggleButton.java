/*
 * Extends the button with a two-state selection, an arbitrary value and a button group ID. Each
 * setter passes the old and new value to firePropertyChange.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;

public class WToggleButton extends WButton
{
  public static final String V_BUTTON_GROUP_ID = "buttonGroupID";

  /**
   * Any object can be held here alongside the button; nothing in this class reads it.
   */
  private Object value;
  private String buttonGroupID;
  private boolean selected;

  public WToggleButton(String name)
  {
    this(name, "toggleButton", WToggleButtonContext.class, Cres.get().getString("wToggleButton"), "gb_component_togglebutton", "ls_widgets_toggle_button");
  }

  public WToggleButton(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    
    // Sets the group ID through the setter rather than relying on the field default, so it goes
    // through firePropertyChange like any later change.
    setButtonGroupID(null);
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    Object oldValue = this.value;
    this.value = value;
    firePropertyChange("value", oldValue, value);
  }

  public String getButtonGroupID()
  {
    return buttonGroupID;
  }

  public void setButtonGroupID(String buttonGroupID)
  {
    String oldBGID = this.buttonGroupID;
    this.buttonGroupID = buttonGroupID;
    firePropertyChange(V_BUTTON_GROUP_ID, oldBGID, buttonGroupID);
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    // Keeps the old state before overwriting it, so the change event carries both values.
    Boolean oldSelected = this.selected;
    this.selected = selected;
    firePropertyChange("selected", oldSelected, selected);
  }
}
