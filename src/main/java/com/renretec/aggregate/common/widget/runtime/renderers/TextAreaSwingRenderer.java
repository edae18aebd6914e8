/*
 * Renders a text area model as a JTextArea set up from the model's text, enabled, editable and
 * wrap settings. In interactive mode, a focus listener bound to the "text" property reads the
 * area's current text, and undo is enabled. createRender moves the listener to each new area, and
 * stop removes it. textAreaPropertyChanged pushes model text changes back into an existing area.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.TextEditingComponentListener;

import javax.swing.JTextArea;

public class TextAreaSwingRenderer extends DefaultSwingComponentRenderer<WTextArea, WTextAreaContext, JTextArea, SwingRendererSupport> {
    /**
     * The anonymous listener reads the textArea field when it is called, so it sees whichever area
     * createRender made most recently.
     */
    private TextEditingComponentListener listener = new TextEditingComponentListener("text", getComponentContext()) {
        @Override
        public String getSwingComponentText() {
            return textArea.getText();
        }
    };
    private JTextArea textArea;

    public TextAreaSwingRenderer(WTextAreaContext ta, AbstractSwingWidgetEngine engine) {
        super(ta, engine);
    }

    @Override
    public JTextArea createRender() {

        // On a repeated render the listener is detached from the old area so that area no longer
        // reports focus changes.
        if (getRendererSupport().isInteractive() && textArea != null) {
            textArea.removeFocusListener(listener);
        }

        textArea = new JTextArea();

        if (getRendererSupport().isInteractive()) {
            textArea.addFocusListener(listener);
            AbstractTextFieldSwingRenderer.enableUndo(textArea);
        }

        textArea.setText(getComponentContext().getComponent().getText());
        textArea.setEnabled(getComponentContext().getComponent().isEnabled());
        textArea.setEditable(getComponentContext().getComponent().isEditable());
        textArea.setLineWrap(getComponentContext().getComponent().isLineWrap());
        textArea.setWrapStyleWord(getComponentContext().getComponent().isWrapStyleWord());
        // Setting the caret to 0 after the text is filled in makes the area show the start of the
        // text.
        textArea.setCaretPosition(0);

        return textArea;
    }

    @Override
    public void stop() {
        if (getRendererSupport().isInteractive() && textArea != null) {
            textArea.removeFocusListener(listener);
        }

        super.stop();
    }

    /**
     * Returns true only for the "text" property, meaning it was handled, and false leaves other
     * properties to the caller. Text is written only when it differs, which avoids resetting an
     * area that already matches the model.
     */
    public static boolean textAreaPropertyChanged(WTextAreaContext taContext, String prop, JTextArea textArea) {
        if (prop.equals("text")) {
            if (!textArea.getText().equals(taContext.getComponent().getText())) {
                textArea.setText(taContext.getComponent().getText());
            }

            return true;
        }

        return false;
    }
}
