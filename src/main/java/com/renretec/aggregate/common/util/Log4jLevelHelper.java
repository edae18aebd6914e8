/*
 * Maps a log4j 2 intLevel, where a smaller number is more severe, to an event level by ranges,
 * each ending at a standard level's value.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.event.EventLevel;

/**
 * Maps log levels to event levels (1 notice, 2 info, 3 warning, 4 error, 5 fatal).
 */
public class Log4jLevelHelper
{
  private static final int LOG4J_FATAL = 100;
  private static final int LOG4J_ERROR = 200;
  private static final int LOG4J_WARN = 300;
  private static final int LOG4J_INFO = 400;
  
  /**
   * The event level of a log4j 2 level (its intLevel); null for OFF.
   */
  public static Integer getAggreGateLevelByLog4jLevel(int intLevel)
  {
    if (intLevel <= 0)
    {
      return null;
    }
    if (intLevel <= LOG4J_FATAL)
    {
      return EventLevel.FATAL;
    }
    if (intLevel <= LOG4J_ERROR)
    {
      return EventLevel.ERROR;
    }
    // E.g. 250, between ERROR and WARN, gives WARNING.
    if (intLevel <= LOG4J_WARN)
    {
      return EventLevel.WARNING;
    }
    if (intLevel <= LOG4J_INFO)
    {
      return EventLevel.INFO;
    }
    // DEBUG (500), TRACE (600) and ALL all end here as NOTICE.
    return EventLevel.NOTICE;
  }
}
