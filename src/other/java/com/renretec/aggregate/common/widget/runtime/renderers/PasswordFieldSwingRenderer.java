/*
 * Reuses the text field renderer for password widgets. It supplies a JPasswordField as the editing
 * component and returns "password" from getTextSimilarPropertyName.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WPasswordField;
import com.renretec.aggregate.common.widget.context.WPasswordFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JPasswordField;

public class PasswordFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WPasswordField, WPasswordFieldContext, JPasswordField> {

   public PasswordFieldSwingRenderer(WPasswordFieldContext pc, AbstractSwingWidgetEngine engine)
   {
      super(pc, engine);
   }
   
   protected JPasswordField createTextComponent()
   {
      return new JPasswordField();
   }

   @Override
   public String getTextSimilarPropertyName()
   {
      return "password";
   }
}
