/*
 * Defines the integer codes for the ways AggregationHelper combines values within a period, and
 * pairs each code with a localized label for choice lists.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the values that fall into one period of a series make one value. The time codes give the
 * time (epoch milliseconds) of a value; the first/last time codes keep the value and carry its time
 * as the aggregate of the item.
 */
public class Aggregation
{
  /**
   * Codes are stored and compared as plain ints. AggregationHelper starts a period's first item
   * with the raw value for the first six codes, and logs a warning when it merges under a code it
   * does not know.
   */
  public static final int AVERAGE = 0;
  public static final int MINIMUM = 1;
  public static final int MAXIMUM = 2;
  public static final int SUM = 3;
  public static final int FIRST = 4;
  public static final int LAST = 5;
  /**
   * For these two codes the item's value is the time of the extreme and its aggregate is the
   * extreme value itself, the reverse of FIRST_TIME and LAST_TIME.
   */
  public static final int MINIMUM_TIME = 6;
  public static final int MAXIMUM_TIME = 7;
  public static final int COUNT = 8;
  public static final int CHANGES = 9;
  public static final int FIRST_TIME = 10;
  public static final int LAST_TIME = 11;
  
  public static Map<Object, String> getSelectionValues()
  {
    // LinkedHashMap keeps insertion order, so selection lists built from it show the choices in
    // code order.
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    res.put(AVERAGE, Cres.get().getString("aggAverage"));
    res.put(MINIMUM, Cres.get().getString("aggMinimum"));
    res.put(MAXIMUM, Cres.get().getString("aggMaximum"));
    res.put(SUM, Cres.get().getString("aggSum"));
    res.put(FIRST, Cres.get().getString("aggFirst"));
    res.put(LAST, Cres.get().getString("aggLast"));
    res.put(MINIMUM_TIME, Cres.get().getString("aggMinimumTime"));
    res.put(MAXIMUM_TIME, Cres.get().getString("aggMaximumTime"));
    res.put(COUNT, Cres.get().getString("aggCount"));
    res.put(CHANGES, Cres.get().getString("aggChanges"));
    res.put(FIRST_TIME, Cres.get().getString("aggFirstTime"));
    res.put(LAST_TIME, Cres.get().getString("aggLastTime"));
    return res;
  }
}
