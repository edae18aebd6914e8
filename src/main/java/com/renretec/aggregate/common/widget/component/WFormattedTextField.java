/*
 * Extends the text-field widget with formatting settings: a focus-lost policy taken from Swing's
 * JFormattedTextField constants, a validation mode choosing between MODE_MASK and MODE_REGEX, the
 * mask and regular-expression strings, an overwrite flag, valid and invalid character sets, and a
 * placeholder string and character. Each setter fires a property change under the matching V_
 * constant. The placeholder character is stored as a single Character but set and read as a
 * String.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;
import javax.swing.JFormattedTextField;

public class WFormattedTextField extends WTextField
{
	public static final String V_FOCUS_LOST_BEHAVIOR = "focusLostBehavior";
	public static final String V_VALIDATION_MODE = "validationMode";
	public static final String V_MASK = "mask";
	public static final String V_REG_EX = "regEx";
	public static final String V_OVERWRITES_TEXT = "overwritesText";
	public static final String V_VALID_CHARACTERS = "validCharacters";
	public static final String V_INVALID_CHARACTERS = "invalidCharacters";
	public static final String V_PLACEHOLDER = "placeholder";
	public static final String V_PLACEHOLDER_CHARACTER = "placeholderCharacter";

	/**
	 * Values for validationMode.
	 */
	public static final int MODE_MASK = 0;
	public static final int MODE_REGEX = 1;	
	
	/**
	 * Holds a JFormattedTextField focus-lost constant. The default is COMMIT_OR_REVERT, and the
	 * setter accepts any int without checking it.
	 */
	private int focusLostBehavior = JFormattedTextField.COMMIT_OR_REVERT;
	/**
	 * Holds MODE_MASK or MODE_REGEX, defaulting to MODE_MASK. No other value is rejected.
	 */
	private int validationMode = MODE_MASK;
	private String mask = "";
	private String regEx = "";
	private boolean overwritesText = true;
	private String validCharacters;
	private String invalidCharacters;

	private String placeholder;
	/**
	 * Null means that no placeholder character is set.
	 */
	private Character placeholderCharacter = null;

	public WFormattedTextField(String name)
	{
		super(name, "formattedTextField", WFormattedTextFieldContext.class, Cres.get().getString("wFormattedTextField"), "gb_component_formattedfield", "ls_widgets_formatted_text_field");
	}

	@Override
	public WFormattedTextField clone()
	{
		// A plain cast is enough here because every field added by this class is a primitive, a
		// String or a Character, and all of these are immutable.
		return (WFormattedTextField) super.clone();
	}

	public int getValidationMode()
	{
		return validationMode;
	}

	public void setValidationMode(int value)
	{
		Object o = validationMode;
		validationMode = value;
		firePropertyChange(V_VALIDATION_MODE, o, value);
	}
	
	public String getMask()
	{
		return mask;
	}

	public void setMask(String value)
	{
		Object o = mask;
		mask = value;
		firePropertyChange(V_MASK, o, value);
	}

	public String getRegEx()
	{
		return regEx;
	}

	public void setRegEx(String value)
	{
		Object o = regEx;
		regEx = value;
		firePropertyChange(V_REG_EX, o, value);
	}

	public boolean getOverwritesText()
	{
		return overwritesText;
	}

	public void setOverwritesText(boolean value)
	{
		Object o = overwritesText;
		overwritesText = value;
		firePropertyChange(V_OVERWRITES_TEXT, o, value);
	}

	public int getFocusLostBehavior()
	{
		return focusLostBehavior;
	}

	public void setFocusLostBehavior(int value)
	{
		Object o = focusLostBehavior;
		focusLostBehavior = value;
		firePropertyChange(V_FOCUS_LOST_BEHAVIOR, o, value);
	}

	public String getValidCharacters()
	{
		return validCharacters;
	}

	public void setValidCharacters(String value)
	{
		Object o = validCharacters;
		validCharacters = value;
		firePropertyChange(V_VALID_CHARACTERS, o, value);
	}

	public String getInvalidCharacters()
	{
		return invalidCharacters;
	}

	public void setInvalidCharacters(String value)
	{
		Object o = invalidCharacters;
		invalidCharacters = value;
		firePropertyChange(V_INVALID_CHARACTERS, o, value);
	}

	public String getPlaceholder()
	{
		return placeholder;
	}

	public void setPlaceholder(String value)
	{
		Object o = placeholder;
		placeholder = value;
		firePropertyChange(V_PLACEHOLDER, o, value);
	}
	
	public Character getPlaceholderCharacterRaw()
	{
		return placeholderCharacter;
	}	

	public String getPlaceholderCharacter()
	{
		// Wraps the stored character as a one-character string, so 'x' becomes "x" and null stays
		// null.
		return placeholderCharacter == null ? null : Character.toString(placeholderCharacter);
	}

	public void setPlaceholderCharacter(String value)
	{
		Object o = placeholderCharacter;
		// Keeps only the first character: "abc" stores 'a', while null or "" stores null. The
		// event pairs the old Character with the raw string argument, so old and new values can
		// differ in type.
		placeholderCharacter = value != null && value.length() > 0 ? value.charAt(0) : null;
		firePropertyChange(V_PLACEHOLDER_CHARACTER, o, value);
	}
}
