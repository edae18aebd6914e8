/*
 * Holds the seven parsed fields of a cron string, one list of entries per field. Parser.parse
 * fills them through setExpressionField in field order, and toString rebuilds them into cron text.
 * The day-of-month and day-of-week lists hold the entry subtypes produced for those fields, while
 * the others hold base entries. A field that was never set stays null and prints as its default.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

import java.util.List;

public class Expression
{
  /*
   * This class holds data of a CRON Expression. A CRON Expression contains
   * 7 lists of ExpressionListEntry objects, one per field.
   */

  private List<ExpressionListEntry> seconds;
  private List<ExpressionListEntry> minutes;
  private List<ExpressionListEntry> hours;
  private List<DayOfMonthListEntry> daysOfMonths;
  private List<ExpressionListEntry> months;
  private List<DayOfWeekListEntry> daysOfWeek;
  private List<ExpressionListEntry> years;

  /**
   * The day fields are stored through a raw cast, so element types are not checked here. Callers
   * must pass lists of the matching entry subtype, as parseExpressionList builds for those fields.
   */
  public void setExpressionField(CronField field, List<ExpressionListEntry> value)
  {
    switch (field)
    {
      case SECOND:
        setSeconds(value);
        break;
      case MINUTE:
        setMinutes(value);
        break;
      case HOUR:
        setHours(value);
        break;
      case DAY_OF_MONTH:
        setDaysOfMonths((List) value);
        break;
      case MONTH:
        setMonths(value);
        break;
      case DAY_OF_WEEK:
        setDaysOfWeek((List) value);
        break;
      case YEAR:
        setYears(value);
        break;
      // Reached for any field value without a case above. A null field fails earlier, at the
      // switch itself, with NullPointerException.
      default:
        throw new IllegalArgumentException("Unsupported CRON field index: " + field);
    }
  }

  public void setSeconds(List<ExpressionListEntry> seconds)
  {
    this.seconds = seconds;
  }

  public void setMinutes(List<ExpressionListEntry> minutes)
  {
    this.minutes = minutes;
  }

  public void setHours(List<ExpressionListEntry> hours)
  {
    this.hours = hours;
  }

  public void setDaysOfMonths(List<DayOfMonthListEntry> daysOfMonths)
  {
    this.daysOfMonths = daysOfMonths;
  }

  public void setMonths(List<ExpressionListEntry> months)
  {
    this.months = months;
  }

  public void setDaysOfWeek(List<DayOfWeekListEntry> daysOfWeek)
  {
    this.daysOfWeek = daysOfWeek;
  }

  public void setYears(List<ExpressionListEntry> years)
  {
    this.years = years;
  }

  public List<ExpressionListEntry> getSeconds()
  {
    return seconds;
  }

  public List<ExpressionListEntry> getMinutes()
  {
    return minutes;
  }

  public List<ExpressionListEntry> getHours()
  {
    return hours;
  }

  public List<DayOfMonthListEntry> getDaysOfMonths()
  {
    return daysOfMonths;
  }

  public List<ExpressionListEntry> getMonths()
  {
    return months;
  }

  public List<DayOfWeekListEntry> getDaysOfWeek()
  {
    return daysOfWeek;
  }

  public List<ExpressionListEntry> getYears()
  {
    return years;
  }

  @Override
  public String toString()
  {
    // Null or empty lists print '*', except the two day fields, which print '?'. So parsing '0 0
    // 12 * * ?' with no year gives back '0 0 12 * * ? *'.
    String s = trimSpecial(seconds)
            + " "
            + trimSpecial(minutes)
            + " "
            + trimSpecial(hours)
            + " "
            + trimSpecial(daysOfMonths, "?")
            + " "
            + trimSpecial(months)
            + " "
            + trimSpecial(daysOfWeek, "?")
            + " "
            + trimSpecial(years);
    return s.trim();
  }

  private String trimSpecial(List s)
  {
    return trimSpecial(s, "*");
  }

  /**
   * List.toString gives '[0, 5]', and removing the brackets and spaces leaves '0,5', which is the
   * cron list syntax.
   */
  private String trimSpecial(List s, String emptyChar)
  {
    if (s == null || s.isEmpty())
    {
      return emptyChar;
    }
    else
    {
      return s.toString()
              .replace("]", "")
              .replace("[", "")
              .replace(" ", "");
    }
  }
}
