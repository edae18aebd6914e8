/*
 * Editor-side support for text field widgets that keeps the Swing text field's editable flag and
 * properties in step with the model. When the widget key marks a formatted field, property changes
 * go first to the formatted-field helper. Only changes the helper does not handle reach the
 * generic text field handling and then the superclass.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldRenderHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class AbstractTextFieldEditorRendererSupport
    extends TextComponentEditorRendererSupport<WTextField, WTextFieldContext<WComponentContext, WTextField>, JTextField> {
  public AbstractTextFieldEditorRendererSupport(
      AbstractSwingRenderer<WTextField, WTextFieldContext<WComponentContext, WTextField>, JTextField, SwingRendererSupport> renderer) {
    super(renderer);
  }

  @Override
  public void initView() {
    super.initView();

    // Runs after the generic initialization so that the field ends up with the model's editable
    // flag.
    getRenderer().getRender().setEditable((getRenderer().getComponent()).isEditable());
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // The casts below depend on the key identifying a formatted text field renderer with a
    // JFormattedTextField render.
    if ("formattedTextField".equals(getRenderer().getComponent().getKey())) {
      FormattedTextFieldRenderHelper renderHelper = (
          (FormattedTextFieldSwingRenderer) getRenderer()).getRenderHelper();
      if (renderHelper.handleProperty(getRenderer().getComponentContext(), (JFormattedTextField) getRenderer().getRender(), prop)) {
        // A property the helper handles skips both the generic text handling and the superclass.
        return;
      }
    }

    // The renderer's text-like property name tells the static handler which property maps to the
    // field's text.
    String textProp = ((AbstractTextFieldSwingRenderer) getRenderer()).getTextSimilarPropertyName();

    AbstractTextFieldSwingRenderer.textFieldPropertyChanged(getRenderer().getComponentContext(), prop, getRenderer().getRender(), textProp);

    super.componentPropertyChanged(prop);
  }
}
