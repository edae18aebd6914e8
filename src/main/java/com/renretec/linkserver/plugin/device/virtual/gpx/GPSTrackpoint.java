/*
 * Waypoint extended with a timestamp and a flag marking a new track start.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

import java.util.Date;

/**
 * Waypoint with date
 */

public interface GPSTrackpoint extends GPSWaypoint {

  Date getDate();
  void setDate(Date date);

  boolean isNewTrack();
  void setNewTrack(boolean new_segment);

}
