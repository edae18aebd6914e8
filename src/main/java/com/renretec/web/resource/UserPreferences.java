/*
 * Holds a user's locale, date, time and number patterns and time zone, and builds date formats
 * from them. Unset date and time patterns fall back to defaults, while the number pattern and time
 * zone have none.
 */
package com.renretec.web.resource;

import com.renretec.aggregate.common.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class UserPreferences
{
  private Locale locale;
  private String datePattern;
  private String numberPattern;
  private String timePattern;
  private String timeZone;

  public void setLocale(Locale locale)
  {
    this.locale = locale;
  }

  public SimpleDateFormat getDateFormat(String pattern)
  {
    return getDateFormat(pattern, true);
  }

  /**
   * Each call builds a new format, so callers never share one; the zone applies only when
   * requested and set, otherwise the JVM default zone is used.
   */
  public SimpleDateFormat getDateFormat(String pattern, boolean useTimeZone)
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    if (useTimeZone && timeZone != null)
    {
      dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
    }
    return dateFormat;
  }

  public void setDatePattern(String datePattern)
  {
    this.datePattern = datePattern;
  }

  public void setNumberPattern(String numberPattern)
  {
    this.numberPattern = numberPattern;
  }

  public void setTimePattern(String timePattern)
  {
    this.timePattern = timePattern;
  }

  public void setTimeZone(String timeZone)
  {
    this.timeZone = timeZone;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public String getDatePattern()
  {
    return datePattern != null ? datePattern : "dd.MM.yyyy";
  }

  public String getNumberPattern()
  {
    return numberPattern;
  }

  public String getTimePattern()
  {
    return timePattern != null ? timePattern : "HH:mm:ss";
  }

  public String getTimeZone()
  {
    return timeZone;
  }

  /**
   * Editor formats ignore the stored time zone.
   */
  public DateFormat getDateFormatForEditor(String editor)
  {
    return getDateFormat(getPatternForEditor(editor), false);
  }

  public String getPatternForEditor(String editor)
  {
    if ("date".equals(editor))
    {
      return getDatePattern();
    }
    if ("time".equals(editor))
    {
      return getTimePattern();
    }
    // Any other editor value, including null, gets the combined date-time pattern.
    return DateUtils.getDateTimePattern(getDatePattern(), getTimePattern());
  }
}
