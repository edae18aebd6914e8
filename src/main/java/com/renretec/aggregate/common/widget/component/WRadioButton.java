/*
 * Toggle button registered under the "radioButton" key; the constructor sets each new instance's
 * button group ID to DEFAULT_GROUP_ID, so all radio buttons start with the same group ID.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;

public class WRadioButton extends WToggleButton
{
  public static final String DEFAULT_GROUP_ID = "buttonGroup1";
  
  public WRadioButton(String name)
  {
    super(name, "radioButton", WToggleButtonContext.class, Cres.get().getString("wRadioButton"),
        "gb_component_radiobutton", "ls_widgets_radio_button");
    setButtonGroupID(DEFAULT_GROUP_ID);
  }
  
  @Override
  public WRadioButton clone()
  {
    return (WRadioButton)super.clone();
  }
}
