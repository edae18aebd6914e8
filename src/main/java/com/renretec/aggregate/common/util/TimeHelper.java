package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The time units, by code from the millisecond (0) to the year (8). A month counts 30 days, a
 * quarter 91 and a year 365.
 */
public class TimeHelper
{
  public static final int MILLISECOND = 0;
  public static final int SECOND = 1;
  public static final int MINUTE = 2;
  public static final int HOUR = 3;
  public static final int DAY = 4;
  public static final int WEEK = 5;
  public static final int MONTH = 6;
  public static final int QUARTER = 7;
  public static final int YEAR = 8;
  
  public static final long SECOND_IN_MS = 1000L;
  public static final long MINUTE_IN_MS = 60 * SECOND_IN_MS;
  public static final long HOUR_IN_MS = 60 * MINUTE_IN_MS;
  public static final long DAY_IN_MS = 24 * HOUR_IN_MS;
  public static final long WEEK_IN_MS = 7 * DAY_IN_MS;
  public static final long MONTH_IN_MS = 30 * DAY_IN_MS;
  public static final long QUARTER_IN_MS = 91 * DAY_IN_MS;
  public static final long YEAR_IN_MS = 365 * DAY_IN_MS;
  
  private static final long[] LENGTHS = { 1, SECOND_IN_MS, MINUTE_IN_MS, HOUR_IN_MS, DAY_IN_MS, WEEK_IN_MS, MONTH_IN_MS, QUARTER_IN_MS, YEAR_IN_MS };
  
  private static final String[] KEYS = { "tuMillisecond", "tuSecond", "tuMinute", "tuHour", "tuDay", "tuWeek", "tuMonth", "tuQuarter", "tuYear" };
  
  public static TimeUnit getTimeUnit(int unit)
  {
    check(unit);
    return new TimeUnit(unit, LENGTHS[unit], getUnitDescriptionPlural(unit));
  }
  
  public static String getUnitDescription(int unit)
  {
    check(unit);
    return Cres.get().getString(KEYS[unit]);
  }
  
  public static String getUnitDescriptionPlural(int unit)
  {
    check(unit);
    return Cres.get().getString(KEYS[unit] + "s");
  }
  
  public static long convertToMillis(long count, int unit)
  {
    check(unit);
    return count * LENGTHS[unit];
  }
  
  /**
   * Unit codes with their plural names, for choosing a unit.
   */
  public static Map<Object, String> getSelectionValues()
  {
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    for (int unit = MILLISECOND; unit <= YEAR; unit++)
    {
      res.put(unit, getUnitDescriptionPlural(unit));
    }
    return res;
  }
  
  private static void check(int unit)
  {
    if (unit < MILLISECOND || unit > YEAR)
    {
      throw new IllegalArgumentException("Unknown time unit: " + unit);
    }
  }
}
