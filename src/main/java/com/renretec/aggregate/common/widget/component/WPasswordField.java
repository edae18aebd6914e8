/*
 * Text field widget registered under the "passwordField" key with its own context class and
 * resource names; all other behaviour comes from WTextField.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WPasswordFieldContext;

public class WPasswordField extends WTextField
{
  
  public WPasswordField(String name)
  {
    super(name, "passwordField", WPasswordFieldContext.class, Cres.get().getString("wPasswordField"),
        "gb_component_passwordfield", "ls_widgets_password_field");
  }
  
  @Override
  public WPasswordField clone()
  {
    return (WPasswordField)super.clone();
  }
}
