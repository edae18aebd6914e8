/*
 * Renders a formatted text field widget as a JFormattedTextField whose formatters come from a
 * FormattedTextFieldRenderHelper, and names "text" as its text-like property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WFormattedTextField;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JFormattedTextField;

public class FormattedTextFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WFormattedTextFieldContext, JFormattedTextField> {
    private FormattedTextFieldRenderHelper renderHelper;

    public FormattedTextFieldSwingRenderer(WFormattedTextFieldContext pc, AbstractSwingWidgetEngine engine) {
        super(pc, engine);
    }

    @Override
    protected JFormattedTextField createTextComponent() {
        // The helper exists only after this runs, so getRenderHelper returns null until the text
        // component has been created.
        renderHelper = new FormattedTextFieldRenderHelper((WFormattedTextField)getComponent());
        return new JFormattedTextField(renderHelper.getFormatterFactory());
    }

    @Override
    public String getTextSimilarPropertyName() {
        return "text";
    }

    public FormattedTextFieldRenderHelper getRenderHelper() {
        return renderHelper;
    }
}
