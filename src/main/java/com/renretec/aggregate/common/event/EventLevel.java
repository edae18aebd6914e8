/*
 * Defines the event levels as consecutive ints from 0 to 5 and maps each one to a localized name
 * through a resource key indexed by the level.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The levels of events, from none to fatal.
 */
public class EventLevel
{
  public static final int NONE = 0;
  public static final int NOTICE = 1;
  public static final int INFO = 2;
  public static final int WARNING = 3;
  public static final int ERROR = 4;
  public static final int FATAL = 5;
  
  /**
   * Indexed by level value, so its order must follow the constants from NONE to FATAL.
   */
  private static final String[] KEYS = { "evtLevelNone", "evtLevelNotice", "evtLevelInfo", "evtLevelWarning", "evtLevelError", "evtLevelFatal" };
  
  /**
   * The levels mapped to their names, for selection lists.
   */
  public static Map<Object, String> getSelectionValues()
  {
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    // The LinkedHashMap keeps the levels in ascending order for selection lists.
    for (int i = NONE; i <= FATAL; i++)
    {
      res.put(i, getName(i));
    }
    return res;
  }
  
  public static String getName(int level)
  {
    // An out-of-range level returns its number as text instead of indexing past the array; for
    // example, 7 gives "7".
    if (level < NONE || level > FATAL)
    {
      return String.valueOf(level);
    }
    return Cres.get().getString(KEYS[level]);
  }
  
  public static boolean isValid(int level)
  {
    return level >= NONE && level <= FATAL;
  }
}
