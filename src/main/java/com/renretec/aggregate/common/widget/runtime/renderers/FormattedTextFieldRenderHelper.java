/*
 * Supplies a Swing formatter factory for one formatted text field widget and keeps the Swing field
 * in step with that widget's properties. Each time the field asks the factory for a formatter, one
 * shared mask formatter and one shared regex formatter are reconfigured from the widget's current
 * settings. The validation mode then picks which of the two is returned. handleProperty reinstalls
 * the factory when a formatter-related property changes, pushes the widget's text into the field's
 * value, and reports whether the caller still needs to handle the property.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WFormattedTextField;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.util.RegexFormatter;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;
import javax.swing.JFormattedTextField.AbstractFormatterFactory;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;

public class FormattedTextFieldRenderHelper {
    private AbstractFormatterFactory formatterFactory;
    /**
     * Both formatters are created once and reused by every getFormatter call, so each call
     * overwrites whatever settings the previous call left on them.
     */
    private MaskFormatter maskFormatter = new MaskFormatter();
    private RegexFormatter regexFormatter = new RegexFormatter();

    public FormattedTextFieldRenderHelper(final WFormattedTextField formattedTextField) {
        formatterFactory = new AbstractFormatterFactory() {
            @Override
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {

                int validationMode = formattedTextField.getValidationMode();

                // If setMask throws ParseException on a mask it cannot parse, the setters after it
                // are skipped for this call.
                try {
                    maskFormatter.setMask(formattedTextField.getMask());
                    maskFormatter.setValidCharacters(formattedTextField.getValidCharacters());
                    maskFormatter.setInvalidCharacters(formattedTextField.getInvalidCharacters());

                    String placeholder = formattedTextField.getPlaceholder();
                    
                    // With a null placeholder the shared formatter keeps the placeholder from an
                    // earlier call.
                    if (placeholder != null) 
                        maskFormatter.setPlaceholder(placeholder); 
                    
                    Character placeholderCharacter = formattedTextField.getPlaceholderCharacterRaw();
                    
                    // Same rule as above: a null raw character leaves the earlier placeholder
                    // character in place.
                    if (placeholderCharacter != null)
                    	maskFormatter.setPlaceholderCharacter(placeholderCharacter);
                } catch (ParseException ignored) {
                }

                // The pattern is compiled on every call, even in mask mode, so an invalid
                // expression fails here whichever formatter is chosen.
                regexFormatter.setPattern(Pattern.compile(formattedTextField.getRegEx()));

                // the mask mode uses the mask, any other mode the regular expression
                DefaultFormatter formatter = validationMode == WFormattedTextField.MODE_MASK ? maskFormatter : regexFormatter;

                // Overwrite mode is applied only to the formatter being returned.
                formatter.setOverwriteMode(formattedTextField.getOverwritesText());

                return formatter;
            }
        };
    }

    /**
     * Returns true only for "text". The four formatter properties reinstall the factory, which
     * makes the field request a formatter built from the new settings, but they still return false
     * so the caller runs its default handling too.
     */
    public boolean handleProperty(WTextFieldContext<WComponentContext, WTextField> context, JFormattedTextField render, String prop) {
        boolean result = true;

        boolean oneOfFormatterProps = "validationMode".equals(prop) || "mask".equals(prop) || "regEx".equals(prop) || "overwritesText".equals(prop);

        if (oneOfFormatterProps)
            render.setFormatterFactory(formatterFactory);

        if ("text".equals(prop)) {
            // The text goes in as the field's value, so the active formatter converts it rather
            // than it being set raw.
            render.setValue(context.getComponent().getText());
        } else
            result = false;

        return result;
    }

    public AbstractFormatterFactory getFormatterFactory(){
        return formatterFactory;
    }
}
