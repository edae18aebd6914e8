/*
 * A field validator of type 'R' that checks the whole text form of a value against a regular
 * expression, while null values pass untouched. It is built either from the encoded
 * "regex^^message" form or from the two parts, and encode() rebuilds that form.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

import java.util.regex.Pattern;

/**
 * A text must match a regular expression as a whole. Encoded "regex^^message"; the message is the
 * error shown on mismatch.
 */
public class RegexValidator implements FieldValidator
{
  public static final char TYPE = 'R';
  
  private static final String SEPARATOR = "^^";
  
  private final String regex;
  private final String message;
  private transient Pattern pattern;
  
  public RegexValidator(String source)
  {
    // Splitting at the last separator lets the regex itself contain "^^": "a^^b^^Bad" gives regex
    // "a^^b" and message "Bad".
    int sep = source.lastIndexOf(SEPARATOR);
    if (sep != -1)
    {
      regex = source.substring(0, sep);
      message = source.substring(sep + SEPARATOR.length());
    }
    else
    {
      regex = source;
      message = null;
    }
  }
  
  public RegexValidator(String regex, String message)
  {
    this.regex = regex;
    this.message = message;
  }
  
  public String getRegex()
  {
    return regex;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  public char getType()
  {
    return TYPE;
  }
  
  public String encode()
  {
    return message != null ? regex + SEPARATOR + message : regex;
  }
  
  public Object validate(Object value) throws ValidationException
  {
    if (value == null)
    {
      return null;
    }
    // Compiled on first use and cached; being transient, the field is null again after
    // deserialization and gets recompiled here.
    if (pattern == null)
    {
      pattern = Pattern.compile(regex);
    }
    if (!pattern.matcher(value.toString()).matches())
    {
      throw new ValidationException(message != null ? message : "Value '" + value + "' does not match pattern '" + regex + "'");
    }
    return value;
  }
}
