/*
 * Renders a password widget through the shared text-field renderer, which gets a masked
 * JPasswordField from the factory method here and treats "password" as the property holding the
 * field's text.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WPasswordFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JPasswordField;

public class PasswordFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WPasswordFieldContext, JPasswordField>
{
  public PasswordFieldSwingRenderer(WPasswordFieldContext pc, AbstractSwingWidgetEngine engine)
  {
    super(pc, engine);
  }

  protected JPasswordField createTextComponent()
  {
    return new JPasswordField();
  }

  public String getTextSimilarPropertyName()
  {
    return "password";
  }
}
