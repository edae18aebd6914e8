/*
 * Names the licensed unit keys as string constants and keeps the set of keys that are counted per
 * day, so callers can test any unit name against that set.
 */
package com.renretec.linkserver.security;

import java.util.ArrayList;

public class LicensingUnitsConstants
{
  // list of units which are counted per day
  private static final ArrayList<String> perDayUnits = new ArrayList<String>();

  public static final String LU_CONTEXT                  = "context";
  public static final String LU_VARIABLE                 = "variable";
  public static final String LU_FUNCTION                 = "function";
  public static final String LU_EVENT                    = "event";
  public static final String LU_PROVIDER                 = "provider";
  public static final String LU_EVENTS_PER_DAY           = "events_per_day";
  public static final String LU_FUNCTION_CALLS_PER_DAY   = "function_calls_per_day";

  /**
   * Fills the per-day set once, when the class loads; only the two keys ending in _per_day belong
   * to it.
   */
  static
  {
    perDayUnits.add(LU_EVENTS_PER_DAY);
    perDayUnits.add(LU_FUNCTION_CALLS_PER_DAY);
  }

  public static boolean isPerDayUnit(String unit)
  {
    // A null or unknown unit name yields false.
    return perDayUnits.contains(unit);
  }

}
