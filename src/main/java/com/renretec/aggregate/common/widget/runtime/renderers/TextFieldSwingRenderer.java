/*
 * Fills in the two pieces AbstractTextFieldSwingRenderer leaves open for a single-line field: the
 * Swing text component to create and the name of the text-holding property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JTextField;

/**
 * Text field variant whose text-like property is "text".
 */
public class TextFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WTextFieldContext<WComponentContext, WTextField>, JTextField> {
    public TextFieldSwingRenderer(WTextFieldContext<WComponentContext, WTextField> tf, AbstractSwingWidgetEngine<AbstractSwingViewer> engine) {
        super(tf, engine);
    }

    @Override
    protected JTextField createTextComponent() {
        // A fresh JTextField with default settings; no component property is applied here.
        return new JTextField();
    }

    @Override
    public String getTextSimilarPropertyName() {
        // A fixed constant, so every instance of this renderer uses the same property name.
        return "text";
    }
}
