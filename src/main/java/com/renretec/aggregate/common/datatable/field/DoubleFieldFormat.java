/*
 * Converts field values to and from Double. Text may use either a dot or a comma as the decimal
 * separator. Other numbers and booleans are mapped by value.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class DoubleFieldFormat extends FieldFormat<Double>
{
  public DoubleFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return DOUBLE_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Double.class;
  }
  
  @Override
  public Double getNotNullDefault()
  {
    return 0d;
  }
  
  @Override
  public String valueToString(Double value)
  {
    return value != null ? value.toString() : null;
  }
  
  @Override
  public Double valueFromString(String value)
  {
    // Commas become dots, so "3,5" reads as 3.5. Text with both separators, such as "1,234.5",
    // then fails with NumberFormatException.
    return value != null ? Double.valueOf(value.trim().replace(',', '.')) : null;
  }
  
  @Override
  protected Double convertValue(Object value)
  {
    if (value == null || value instanceof Double)
    {
      return (Double) value;
    }
    if (value instanceof Number)
    {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Boolean)
    {
      // true maps to 1.0 and false to 0.0, which matches the zero rule BooleanFieldFormat uses for
      // numbers.
      return ((Boolean) value) ? 1d : 0d;
    }
    return valueFromString(value.toString());
  }
}
