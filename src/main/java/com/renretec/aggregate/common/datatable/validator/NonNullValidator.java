/*
 * A field validator of type 'N' that throws ValidationException for a null value and passes any
 * other value back unchanged, using the custom message when one is set.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.ValidationException;

/**
 * Rejects null, even in a nullable field.
 */
public class NonNullValidator implements FieldValidator
{
  public static final char TYPE = 'N';
  
  private final String message;
  
  public NonNullValidator()
  {
    this(null);
  }
  
  public NonNullValidator(String message)
  {
    this.message = message;
  }
  
  public char getType()
  {
    return TYPE;
  }
  
  public String encode()
  {
    // The encoded form is only the custom message; with none set it is an empty string, and
    // validate then uses its default text.
    return message != null ? message : "";
  }
  
  public Object validate(Object value) throws ValidationException
  {
    if (value == null)
    {
      throw new ValidationException(message != null ? message : "Value cannot be empty");
    }
    return value;
  }
}
