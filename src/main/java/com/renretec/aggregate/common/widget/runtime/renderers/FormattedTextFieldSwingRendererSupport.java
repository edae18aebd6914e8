/*
 * Routes each widget property change first to the formatted field's render helper. It falls back
 * to the generic Swing support only when the helper reports it did not handle the property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WFormattedTextField;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

import javax.swing.JFormattedTextField;

public class FormattedTextFieldSwingRendererSupport extends SwingRendererSupport {
    public FormattedTextFieldSwingRendererSupport(AbstractSwingRenderer<WFormattedTextField, WFormattedTextFieldContext, JFormattedTextField, SwingRendererSupport> renderer) {
        super(renderer);
    }

    @Override
    public void componentPropertyChanged(String property) {
        // The cast assumes the renderer is a FormattedTextFieldSwingRenderer whose text component
        // already exists, since the helper is created along with it.
        FormattedTextFieldRenderHelper renderHelper = ((FormattedTextFieldSwingRenderer)getRenderer()).getRenderHelper();

        // Formatter properties such as "mask" reach both the helper and super, because the helper
        // returns false for them; only "text" stops here.
        if (!renderHelper.handleProperty((WTextFieldContext)getRenderer().getComponentContext(),
                (JFormattedTextField)getRenderer().getRender(), property))
            super.componentPropertyChanged(property);
    }
}
