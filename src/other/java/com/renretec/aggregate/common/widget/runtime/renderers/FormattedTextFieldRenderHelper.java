/*
 * Supplies the formatter for a formatted text field and reacts to its property changes. The
 * factory rebuilds one shared MaskFormatter or RegexFormatter from the widget's current settings
 * each time the field asks for a formatter. handleProperty reinstalls that factory when a
 * formatter setting changes and pushes the model text into the field.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WFormattedTextField;
import com.renretec.aggregate.common.widget.WTextField;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;

public class FormattedTextFieldRenderHelper
{
  private JFormattedTextField.AbstractFormatterFactory formatterFactory;

  /**
   * Single instances reused for the helper's life; the factory reconfigures them on each
   * getFormatter call.
   */
  private MaskFormatter maskFormatter = new MaskFormatter();
  private RegexFormatter regexFormatter = new RegexFormatter();

  public FormattedTextFieldRenderHelper(final WFormattedTextField formattedTextField)
  {
    formatterFactory = new JFormattedTextField.AbstractFormatterFactory()
    {
      public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
      {
        int validationMode = formattedTextField.getValidationMode();

        // If setMask throws ParseException, the valid, invalid and placeholder settings that
        // follow are skipped.
        try
        {
          maskFormatter.setMask(formattedTextField.getMask());
          maskFormatter.setValidCharacters(formattedTextField.getValidCharacters());
          maskFormatter.setInvalidCharacters(formattedTextField.getInvalidCharacters());
          String placeholder = formattedTextField.getPlaceholder();
          if (placeholder != null)
          {
            maskFormatter.setPlaceholder(placeholder);
          }
          Character placeholderCharacter = formattedTextField.getPlaceholderCharacterRaw();
          if (placeholderCharacter != null)
          {
            maskFormatter.setPlaceholderCharacter(placeholderCharacter);
          }
        }
        catch (ParseException e)
        {
        }

        // The pattern is compiled on every call, whichever mode is then chosen.
        regexFormatter.setPattern(Pattern.compile(formattedTextField.getRegEx()));
        // Validation mode 0 selects the mask formatter; any other value selects the regex
        // formatter.
        DefaultFormatter formatter = (validationMode == 0) ? maskFormatter : regexFormatter;
        formatter.setOverwriteMode(formattedTextField.getOverwritesText());
        return formatter;
      }
    };
  }

  /**
   * Returns true only for "text". For a formatter property such as "mask", the factory is
   * reinstalled but the method returns false, so the caller's default handling runs too.
   */
  public boolean handleProperty(WTextFieldContext<WTextField> context, JFormattedTextField render, String prop)
  {
    boolean result = true;

    boolean oneOfFormatterProps = ("validationMode".equals(prop))
                                  || "mask".equals(prop)
                                  || "regEx".equals(prop)
                                  || "overwritesText".equals(prop);

    if (oneOfFormatterProps)
    {
      // Setting the factory again makes the field request a formatter built from the current model
      // settings.
      render.setFormatterFactory(formatterFactory);
    }

    if ("text".equals(prop))
    {
      render.setValue(context.getComponent().getText());
    }
    else
    {
      result = false;
    }

    return result;
  }

  public JFormattedTextField.AbstractFormatterFactory getFormatterFactory()
  {
    return formatterFactory;
  }

}
