/*
 * Holds the names a tracker context is addressed by (its statuses, statusChange event,
 * channelStatistics, tracker and statsEnabled) and the value field, so callers spell them the same
 * way.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of tracker contexts.
 */
public interface TrackerContextConstants
{
  public static final String V_STATUSES = "statuses";
  public static final String E_STATUS_CHANGE = "statusChange";
  public static final String V_CHANNEL_STATISTICS = "channelStatistics";
  public static final String V_TRACKER = "tracker";
  public static final String F_STATS_ENABLED = "statsEnabled";
  public static final String VF_VALUE = "value";
}
