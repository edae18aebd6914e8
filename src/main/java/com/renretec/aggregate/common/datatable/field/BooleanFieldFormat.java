/*
 * Maps a field's values to and from Boolean. It writes "1" or "0" and reads several word forms or
 * any number. Other objects are converted by their type before falling back to text parsing.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class BooleanFieldFormat extends FieldFormat<Boolean>
{
  public BooleanFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return BOOLEAN_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Boolean.class;
  }
  
  @Override
  public Boolean getNotNullDefault()
  {
    return Boolean.FALSE;
  }
  
  /**
   * Encoded as "1" and "0", as the format strings write defaults.
   */
  @Override
  public String valueToString(Boolean value)
  {
    return value != null ? (value ? "1" : "0") : null;
  }
  
  @Override
  public Boolean valueFromString(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Trimming lets " yes " match. Word matching ignores case.
    String v = value.trim();
    if (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"))
    {
      return Boolean.TRUE;
    }
    // Empty or blank text counts as false rather than null, so only a null input gives null.
    if (v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.length() == 0)
    {
      return Boolean.FALSE;
    }
    try
    {
      // Any other numeric text is true unless it parses to zero: "2.5" gives true, while "0.0" or
      // "-0" give false. Text that is neither a word nor a number throws IllegalArgumentException.
      return Double.parseDouble(v) != 0;
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalArgumentException("Not a boolean value: " + value);
    }
  }
  
  @Override
  protected Boolean convertValue(Object value)
  {
    if (value == null || value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if (value instanceof Number)
    {
      // Numbers follow the same rule as numeric text: 0.5 is true and 0 is false.
      return ((Number) value).doubleValue() != 0;
    }
    return valueFromString(value.toString());
  }
}
