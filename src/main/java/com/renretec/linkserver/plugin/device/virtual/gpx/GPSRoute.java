/*
 * Declares a named, displayable route holding an ordered list of GPSWaypoint entries, editable as
 * a whole or by position, and reporting the latitude, longitude and altitude bounds of its points.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

import java.awt.Color;
import java.util.List;

/**
 * Route described by route points and a name 
 */

public interface GPSRoute {

  String getIdentification();
  void setIdentification(String ident);

  String getComment();
  void setComment(String comment);

  boolean isDisplayed();
  void setDisplayed(boolean displayed);

  Color getColor();
  void setColor(Color color);

  List getWaypoints();
  void setWaypoints(List waypoints);
  
  void addWaypoint(GPSWaypoint waypoint);
  void addWaypoint(int index, GPSWaypoint waypoint);
  /**
   * Index lookup and removal declare IndexOutOfBoundsException for a position outside the current
   * list.
   */
  GPSWaypoint getWaypoint(int index) throws IndexOutOfBoundsException;
  void removeWaypoint(int index) throws IndexOutOfBoundsException;
  
  /** 
   * Clear all track points
   */
  void clear();

  /** 
   * Get number of track points
   */
  int size();

  double getMinLatitude();
  double getMaxLatitude();

  double getMinLongitude();
  double getMaxLongitude();

  double getMinAltitude();
  double getMaxAltitude();
        
}
