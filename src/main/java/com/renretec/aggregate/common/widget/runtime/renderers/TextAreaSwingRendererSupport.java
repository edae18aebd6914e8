/*
 * Sends each property change of a text area first to
 * TextAreaSwingRenderer.textAreaPropertyChanged, together with the component context and the
 * rendered JTextArea. Only when that helper returns false does the change reach the inherited
 * SwingRendererSupport handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;

import javax.swing.JTextArea;

public class TextAreaSwingRendererSupport extends SwingRendererSupport<WTextArea, WTextAreaContext, JTextArea> {
    public TextAreaSwingRendererSupport(AbstractSwingRenderer<WTextArea, WTextAreaContext, JTextArea, SwingRendererSupport> renderer) {
        super(renderer);
    }

    @Override
    public void componentPropertyChanged(String property) {
        // Text changes are handled here and not passed to the generic handler.
        if (TextAreaSwingRenderer.textAreaPropertyChanged(getRenderer().getComponentContext(), property, getRenderer().getRender())) {
            return;
        }

        // Any property the helper returned false for reaches the generic handling, including
        // unrecognized ones.
        super.componentPropertyChanged(property);
    }
}
