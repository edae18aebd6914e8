/*
 * Converts field values to and from Long, truncating decimal text as IntegerFieldFormat does. It
 * also packs the period editor's unit range into a text of two numbers.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class LongFieldFormat extends FieldFormat<Long>
{
  public static final String EDITOR_PERIOD = "period";
  
  /**
   * Options of the period editor: the smallest and the largest time unit it offers, as indexes of
   * TimeHelper units (0 milliseconds ... 8 years), written "min max".
   */
  public static String encodePeriodEditorOptions(int minUnit, int maxUnit)
  {
    return minUnit + " " + maxUnit;
  }
  
  public static int[] decodePeriodEditorOptions(String options)
  {
    // Null, empty or blank options give null instead of an array, so callers must handle that
    // case.
    if (options == null || options.trim().length() == 0)
    {
      return null;
    }
    String[] parts = options.trim().split("\\s+");
    // The first and last tokens are taken, so "2 5" gives {2, 5} and a single "3" gives {3, 3}.
    // Non-numeric tokens throw NumberFormatException.
    return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[parts.length - 1]) };
  }
  
  public LongFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return LONG_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Long.class;
  }
  
  @Override
  public Long getNotNullDefault()
  {
    return 0L;
  }
  
  @Override
  public String valueToString(Long value)
  {
    return value != null ? value.toString() : null;
  }
  
  @Override
  public Long valueFromString(String value)
  {
    if (value == null)
    {
      return null;
    }
    String v = value.trim();
    try
    {
      return Long.valueOf(v);
    }
    catch (NumberFormatException ex)
    {
      // Text that Long.valueOf rejects is read as a double and truncated, so "1e3" gives 1000 and
      // "2.7" gives 2.
      return Long.valueOf((long) Double.parseDouble(v));
    }
  }
  
  @Override
  protected Long convertValue(Object value)
  {
    if (value == null || value instanceof Long)
    {
      return (Long) value;
    }
    if (value instanceof Number)
    {
      return ((Number) value).longValue();
    }
    if (value instanceof Boolean)
    {
      // true maps to 1 and false to 0.
      return ((Boolean) value) ? 1L : 0L;
    }
    if (value instanceof java.util.Date)
    {
      // A date is stored as its epoch milliseconds, the same number DateFieldFormat accepts back
      // as plain numeric text.
      return ((java.util.Date) value).getTime();
    }
    return valueFromString(value.toString());
  }
}
