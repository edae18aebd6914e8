/*
 * Holds the names a trackers context is addressed by: the trackers function, the track event, the
 * build and trackerForVariable actions, and FIF_TRACKERS_NAME.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of trackers contexts.
 */
public interface TrackersContextConstants
{
  public static final String F_TRACKERS = "trackers";
  public static final String E_TRACK = "track";
  public static final String A_BUILD = "build";
  public static final String A_TRACKER_FOR_VARIABLE = "trackerForVariable";
  public static final String FIF_TRACKERS_NAME = "name";
}
