/*
 * Lists time zone IDs with a label showing their standard offset, for selection, optionally
 * putting the JVM default zone first.
 */
package com.renretec.aggregate.common.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Time zones offered to users, by ID.
 */
public class TimeZones
{
  public static String getDefaultTimezoneId()
  {
    return TimeZone.getDefault().getID();
  }
  
  /**
   * ID to description ("(GMT+03:00) Europe/Moscow"), sorted by ID; with includeDefault the
   * server's own zone comes first.
   */
  public static Map<String, String> getSelectionValues(boolean includeDefault)
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    if (includeDefault)
    {
      String def = getDefaultTimezoneId();
      res.put(def, describe(TimeZone.getTimeZone(def)));
    }
    String[] ids = TimeZone.getAvailableIDs();
    Arrays.sort(ids);
    for (String id : ids)
    {
      // Skips the default zone already put first, so it appears only once.
      if (!res.containsKey(id))
      {
        res.put(id, describe(TimeZone.getTimeZone(id)));
      }
    }
    return res;
  }
  
  private static String describe(TimeZone tz)
  {
    // The raw offset in milliseconds becomes minutes and ignores daylight saving: -12600000 gives
    // -210 minutes, printed as "-03:30".
    int offset = tz.getRawOffset() / 60000;
    String sign = offset < 0 ? "-" : "+";
    offset = Math.abs(offset);
    return String.format("(GMT%s%02d:%02d) %s", sign, offset / 60, offset % 60, tz.getID());
  }
}
