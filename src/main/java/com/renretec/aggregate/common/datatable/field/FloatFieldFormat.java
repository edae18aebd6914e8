/*
 * Converts field values to and from Float, following the same text and conversion rules as
 * DoubleFieldFormat but in single precision.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class FloatFieldFormat extends FieldFormat<Float>
{
  public FloatFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return FLOAT_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Float.class;
  }
  
  @Override
  public Float getNotNullDefault()
  {
    return 0f;
  }
  
  @Override
  public String valueToString(Float value)
  {
    return value != null ? value.toString() : null;
  }
  
  @Override
  public Float valueFromString(String value)
  {
    // A comma decimal separator is accepted. Malformed text throws NumberFormatException rather
    // than giving null.
    return value != null ? Float.valueOf(value.trim().replace(',', '.')) : null;
  }
  
  @Override
  protected Float convertValue(Object value)
  {
    if (value == null || value instanceof Float)
    {
      return (Float) value;
    }
    if (value instanceof Number)
    {
      // Wider numbers are narrowed with floatValue, so a Double of 0.1 becomes the nearest float
      // and a large long loses low digits.
      return ((Number) value).floatValue();
    }
    if (value instanceof Boolean)
    {
      return ((Boolean) value) ? 1f : 0f;
    }
    return valueFromString(value.toString());
  }
}
