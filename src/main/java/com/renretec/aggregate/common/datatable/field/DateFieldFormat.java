/*
 * Converts field values between java.util.Date and UTC text. format always writes the full
 * millisecond pattern. parse picks one of four fixed patterns by text length, then falls back to a
 * millisecond count. Every call builds its own SimpleDateFormat through createFormatter, so no
 * formatter instance is shared between calls or threads.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates are written "yyyy-MM-dd HH:mm:ss.SSS" in UTC, so the text keeps every millisecond; plain
 * millisecond numbers are read too.
 */
public class DateFieldFormat extends FieldFormat<Date>
{
  public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
  
  public static final String EDITOR_DATE = "date";
  public static final String EDITOR_TIME = "time";
  
  /**
   * Each pattern has a different length (23, 19, 16 and 10 characters), which parse relies on to
   * pick one.
   */
  private static final String[] PATTERNS = { DATE_PATTERN, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
  
  public DateFieldFormat(String name)
  {
    super(name);
  }
  
  private static SimpleDateFormat createFormatter(String pattern)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Strict parsing rejects values such as month 13 instead of rolling them into the next year.
    sdf.setLenient(false);
    return sdf;
  }
  
  public static String format(Date date)
  {
    return date != null ? createFormatter(DATE_PATTERN).format(date) : null;
  }
  
  public static Date parse(String text)
  {
    if (text == null)
    {
      return null;
    }
    String t = text.trim();
    for (String pattern : PATTERNS)
    {
      try
      {
        // Only the pattern of equal length is tried. A 10-character text matches only "yyyy-MM-dd"
        // and is read as midnight UTC.
        if (t.length() == pattern.length())
        {
          return createFormatter(pattern).parse(t);
        }
      }
      catch (ParseException ex)
      {
        // Try the next pattern
      }
    }
    try
    {
      // Text that fits no pattern length, or fails its pattern, is read as epoch milliseconds; for
      // example, "0" gives the same instant as getNotNullDefault.
      return new Date(Long.parseLong(t));
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalArgumentException("Illegal date: " + text);
    }
  }
  
  @Override
  public char getType()
  {
    return DATE_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Date.class;
  }
  
  @Override
  public Date getNotNullDefault()
  {
    // Epoch zero rather than the current time, so every call gives the same default.
    return new Date(0);
  }
  
  @Override
  public String valueToString(Date value)
  {
    return format(value);
  }
  
  @Override
  public Date valueFromString(String value)
  {
    return parse(value);
  }
  
  @Override
  protected Date convertValue(Object value)
  {
    if (value == null)
    {
      return null;
    }
    if (value instanceof Date)
    {
      // Subclasses such as java.sql.Timestamp are copied into a plain Date with the same
      // millisecond time. A plain Date is returned as the same object.
      return value.getClass() == Date.class ? (Date) value : new Date(((Date) value).getTime());
    }
    if (value instanceof Number)
    {
      return new Date(((Number) value).longValue());
    }
    if (value instanceof java.util.Calendar)
    {
      // A Calendar gives its current instant; any other object is parsed from its toString.
      return ((java.util.Calendar) value).getTime();
    }
    return valueFromString(value.toString());
  }
}
