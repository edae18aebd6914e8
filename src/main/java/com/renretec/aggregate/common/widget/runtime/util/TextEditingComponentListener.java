/*
 * Copies a text component's current text into a component-context variable whenever the component
 * loses focus or fires an action event, such as Enter in a text field. Subclasses supply the text
 * through getSwingComponentText. A ContextException from the write is not rethrown. Instead it is
 * reported through the context's exception event, with a localized message naming the property and
 * the component.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

public abstract class TextEditingComponentListener implements FocusListener, ActionListener
{
    private final String textSimilarProperty;
    private final WComponentContext tfContext;

    public TextEditingComponentListener(String textSimilarProperty, WComponentContext tfContext)
    {
        this.textSimilarProperty = textSimilarProperty;
        this.tfContext = tfContext;
    }

    /**
     * Gaining focus writes nothing; only leaving the field or firing an action commits the text.
     */
    @Override
    public void focusGained(FocusEvent e)
    {

    }

    @Override
    public void focusLost(FocusEvent e)
    {
        writeValue();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        writeValue();
    }

    private void writeValue()
    {
        try
        {
            tfContext.setVariable(textSimilarProperty, getSwingComponentText());
        }
        catch (ContextException ex)
        {
            // The localized template receives the property name and the component's name, and the
            // exception's own message is appended after a colon.
            tfContext.fireExceptionEvent(MessageFormat.format(Res.get().getString("errComponentChangingProperty"), textSimilarProperty, tfContext.getName()) + ": " + ex.getMessage(), ex);
        }
    }

    public abstract String getSwingComponentText();
}
