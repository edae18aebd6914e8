/*
 * Formatted text field renderer that builds a JFormattedTextField backed by a
 * FormattedTextFieldRenderHelper. The helper is exposed so the renderer support can route property
 * changes through it.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WFormattedTextField;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JFormattedTextField;

public class FormattedTextFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WFormattedTextField, WFormattedTextFieldContext, JFormattedTextField>
{
  private FormattedTextFieldRenderHelper renderHelper;

  public FormattedTextFieldSwingRenderer(WFormattedTextFieldContext pc, AbstractSwingWidgetEngine engine)
  {
    super(pc, engine);
  }

  protected JFormattedTextField createTextComponent()
  {
    // The helper is created together with the text component, so getRenderHelper returns null
    // until createTextComponent has run.
    renderHelper = new FormattedTextFieldRenderHelper(getComponent());
    return new JFormattedTextField(renderHelper.getFormatterFactory());
  }
  
  @Override
  public String getTextSimilarPropertyName()
  {
    return "text";
  }

  public FormattedTextFieldRenderHelper getRenderHelper()
  {
    return renderHelper;
  }
}
