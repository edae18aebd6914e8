/*
 * Stores a trackpoint's date and new-track flag in plain fields over GPSWaypointImpl; until set,
 * the date is null and the flag false.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

import java.util.Date;

/**
 * Waypoint with date.
 */

public class GPSTrackpointImpl extends GPSWaypointImpl implements GPSTrackpoint {

  protected Date date_;
  boolean new_track_;

  public GPSTrackpointImpl() {
  }

  public Date getDate() {
    return date_;
  }

  public void setDate(Date date) {
    date_ = date;
  }

  public boolean isNewTrack() {
    return new_track_;
  }

  public void setNewTrack(boolean new_segment) {
    new_track_ = new_segment;
  }

}
