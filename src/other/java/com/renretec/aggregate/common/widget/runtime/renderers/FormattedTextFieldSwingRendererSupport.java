/*
 * Renderer support for formatted text fields that gives each property change to the renderer's
 * FormattedTextFieldRenderHelper first. It falls back to the default handling when the helper does
 * not consume the property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WFormattedTextField;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

import javax.swing.JFormattedTextField;

public class FormattedTextFieldSwingRendererSupport extends SwingRendererSupport
{
  public FormattedTextFieldSwingRendererSupport(AbstractSwingRenderer<WFormattedTextField, WFormattedTextFieldContext, JFormattedTextField, SwingRendererSupport> renderer)
  {
    super(renderer);
  }

  @Override
  public void componentPropertyChanged(final String property)
  {
    FormattedTextFieldRenderHelper renderHelper = ((FormattedTextFieldSwingRenderer) getRenderer()).getRenderHelper();
    // The casts require the renderer to be a FormattedTextFieldSwingRenderer with its text
    // component already created; any property other than "text" also reaches the default handling.
    if (!renderHelper.handleProperty((WTextFieldContext) getRenderer().getComponentContext(), (JFormattedTextField) getRenderer().getRender(), property))
    {
      super.componentPropertyChanged(property);
    }
  }
}
