/*
 * Converts field values to and from Integer. Decimal text is truncated, and numbers, booleans and
 * dates are narrowed to int.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class IntegerFieldFormat extends FieldFormat<Integer>
{
  public IntegerFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return INTEGER_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Integer.class;
  }
  
  @Override
  public Integer getNotNullDefault()
  {
    return 0;
  }
  
  @Override
  public String valueToString(Integer value)
  {
    return value != null ? value.toString() : null;
  }
  
  @Override
  public Integer valueFromString(String value)
  {
    if (value == null)
    {
      return null;
    }
    String v = value.trim();
    try
    {
      return Integer.valueOf(v);
    }
    catch (NumberFormatException ex)
    {
      // Text that is not a plain integer is read as a double and truncated toward zero: "3.9"
      // gives 3 and "-3.9" gives -3. Values outside the int range clamp to Integer.MAX_VALUE or
      // MIN_VALUE, and non-numeric text still throws NumberFormatException.
      return Integer.valueOf((int) Double.parseDouble(v));
    }
  }
  
  @Override
  protected Integer convertValue(Object value)
  {
    if (value == null || value instanceof Integer)
    {
      return (Integer) value;
    }
    if (value instanceof Number)
    {
      // intValue keeps only the low 32 bits of a long, so a Long of 4294967297 becomes 1.
      return ((Number) value).intValue();
    }
    if (value instanceof Boolean)
    {
      return ((Boolean) value) ? 1 : 0;
    }
    if (value instanceof java.util.Date)
    {
      return (int) ((java.util.Date) value).getTime();
    }
    return valueFromString(value.toString());
  }
}
