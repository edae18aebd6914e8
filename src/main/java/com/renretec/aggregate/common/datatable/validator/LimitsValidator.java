/*
 * Bounds are kept as Comparables but compared as BigDecimal. validate reduces each value to a
 * number: a length, size, record count, epoch milliseconds or the number itself. check then tests
 * that number against both bounds. The string constructor and encode convert bounds to and from
 * the "min max" text, writing dates and whole floating values as integers.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Bounds a value: numbers and dates by value, texts by length, data blocks by size and tables by
 * record count. Either bound may be null. Encoded "min max", or "max" alone.
 */
public class LimitsValidator implements FieldValidator
{
  public static final char TYPE = 'L';
  
  private Comparable min;
  private Comparable max;
  
  public LimitsValidator(Comparable min, Comparable max)
  {
    this.min = min;
    this.max = max;
  }
  
  public LimitsValidator(String encoded)
  {
    // Tokens are split on any whitespace; with more than two tokens, only the first two are used.
    String[] parts = encoded.trim().split("\\s+");
    if (parts.length == 1)
    {
      // A blank text gives one empty token, which leaves both bounds null, so every value then
      // passes.
      max = parts[0].length() > 0 ? parse(parts[0]) : null;
    }
    else
    {
      min = parse(parts[0]);
      max = parse(parts[1]);
    }
  }
  
  private static Comparable parse(String text)
  {
    try
    {
      // Integer text becomes a Long and anything else a Double: "10" gives 10L and "2.5" gives
      // 2.5. Other text throws NumberFormatException.
      return Long.valueOf(text);
    }
    catch (NumberFormatException ex)
    {
      return Double.valueOf(text);
    }
  }
  
  public Comparable getMin()
  {
    return min;
  }
  
  public Comparable getMax()
  {
    return max;
  }
  
  public char getType()
  {
    return TYPE;
  }
  
  public String encode()
  {
    // Without a minimum, only the maximum is written, so new LimitsValidator(null, 5L) encodes as
    // "5" and reads back with the same bounds.
    return min != null ? toText(min) + " " + toText(max) : toText(max);
  }
  
  private static String toText(Comparable value)
  {
    if (value == null)
    {
      return "";
    }
    if (value instanceof Date)
    {
      return String.valueOf(((Date) value).getTime());
    }
    // Whole floating bounds are written without a fraction, so 5.0 becomes "5" and reads back as a
    // Long, which compares equal.
    if ((value instanceof Double || value instanceof Float) && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue()) && Math.abs(((Number) value).doubleValue()) < Long.MAX_VALUE)
    {
      return String.valueOf(((Number) value).longValue());
    }
    return value.toString();
  }
  
  public Object validate(Object value) throws ValidationException
  {
    if (value == null)
    {
      return null;
    }
    // Strings are checked by length, not content, so a maximum of 10 allows at most ten
    // characters.
    if (value instanceof String)
    {
      int len = ((String) value).length();
      check(BigDecimal.valueOf(len), "length " + len);
    }
    else if (value instanceof Data)
    {
      byte[] bytes = ((Data) value).getData();
      int len = bytes != null ? bytes.length : 0;
      check(BigDecimal.valueOf(len), "size " + len);
    }
    else if (value instanceof DataTable)
    {
      int count = ((DataTable) value).getRecordCount();
      check(BigDecimal.valueOf(count), "record count " + count);
    }
    else if (value instanceof Date)
    {
      // Dates compare as epoch milliseconds, so a Date bound and a Long bound of the same
      // milliseconds are equal.
      check(BigDecimal.valueOf(((Date) value).getTime()), value.toString());
    }
    else if (value instanceof Number)
    {
      // Numbers are converted through their text, so the decimal value shown by toString is what
      // gets compared.
      check(new BigDecimal(value.toString()), value.toString());
    }
    // Values pass through unchanged. Types not listed above, such as Boolean, are never checked.
    return value;
  }
  
  private void check(BigDecimal value, String what) throws ValidationException
  {
    // Both bounds are inclusive: a value equal to min or to max passes.
    if (min != null && value.compareTo(toDecimal(min)) < 0)
    {
      throw new ValidationException("Value too small (" + what + "), minimum is " + toText(min));
    }
    if (max != null && value.compareTo(toDecimal(max)) > 0)
    {
      throw new ValidationException("Value too large (" + what + "), maximum is " + toText(max));
    }
  }
  
  private static BigDecimal toDecimal(Comparable bound)
  {
    if (bound instanceof Date)
    {
      return BigDecimal.valueOf(((Date) bound).getTime());
    }
    // Numeric bounds go through their text, so a Double bound of 0.1 compares as exactly 0.1
    // rather than its binary value.
    return new BigDecimal(bound.toString());
  }
}
