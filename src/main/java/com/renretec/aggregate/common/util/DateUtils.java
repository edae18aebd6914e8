/*
 * Supplies the date and time patterns used for formatting, and the lists of patterns a user can
 * choose from. DATE_TIME_FORMAT joins the default date and time patterns. dateTimeFormats() pairs
 * every date pattern with every time pattern through getDateTimePattern() and hands each result to
 * describe(), which labels the pattern with the current moment formatted in it.
 */
package com.renretec.aggregate.common.util;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Date patterns and formatters. Dates are written as text in the default pattern
 * "yyyy-MM-dd HH:mm:ss.SSS", in the default time zone.
 */
public class DateUtils
{
  public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
  public static final String DEFAULT_TIME_PATTERN = "HH:mm:ss.SSS";
  /**
   * Joined with one space: "yyyy-MM-dd HH:mm:ss.SSS".
   */
  public static final String DATE_TIME_FORMAT = DEFAULT_DATE_PATTERN + " " + DEFAULT_TIME_PATTERN;
  
  private static final String[] DATE_PATTERNS = { "dd.MM.yyyy", "dd.MM.yy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "yyyy/MM/dd", "d MMM yyyy", "MMM d, yyyy" };
  private static final String[] TIME_PATTERNS = { "HH:mm:ss", "HH:mm", "HH:mm:ss.SSS", "hh:mm:ss a", "hh:mm a" };
  
  /**
   * A new formatter of the default pattern (formatters are not thread-safe, so each user gets one).
   */
  public static SimpleDateFormat createDateFormatter()
  {
    return new SimpleDateFormat(DATE_TIME_FORMAT);
  }
  
  public static String getDateTimePattern(String datePattern, String timePattern)
  {
    // For example "dd.MM.yy" and "hh:mm a" give "dd.MM.yy hh:mm a"; a null part comes out as the
    // text "null".
    return datePattern + " " + timePattern;
  }
  
  /**
   * Time patterns to choose from, each with an example as its text.
   */
  public static Map<String, String> timeFormats()
  {
    return describe(TIME_PATTERNS);
  }
  
  /**
   * Date and time patterns to choose from (every date pattern with every time pattern, then the
   * date patterns alone), each with an example as its text.
   */
  public static Map<String, String> dateTimeFormats()
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    for (String date : DATE_PATTERNS)
    {
      for (String time : TIME_PATTERNS)
      {
        // Keys are the combined patterns, in this nested order: 8 date patterns by 5 time patterns
        // give 40 entries. The date-only keys added after them hold no space, so they cannot
        // overwrite a combined key, and the map ends with 48 entries.
        res.putAll(describe(new String[] { getDateTimePattern(date, time) }));
      }
    }
    res.putAll(describe(DATE_PATTERNS));
    return res;
  }
  
  private static Map<String, String> describe(String[] patterns)
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    // One instant serves every pattern, so all examples in one map show the same moment.
    java.util.Date example = new java.util.Date();
    for (String pattern : patterns)
    {
      // The value is the pattern followed by its example, such as "HH:mm (14:05)"; each pattern
      // gets a formatter of its own.
      res.put(pattern, pattern + " (" + new SimpleDateFormat(pattern).format(example) + ")");
    }
    return res;
  }
}
