package com.renretec.linkserver.plugin.device.virtual.gpx;

/**
 * Interface for Waypoint - point on the earth described by latitude, longitude and altitude 
 */

public interface GPSWaypoint {

  String getIdentification();

  void setIdentification(String identification);

  String getComment();

  void setComment(String comment);

  double getLatitude();

  void setLatitude(double latitude);

  double getLongitude();

  void setLongitude(double longitude);

  double getAltitude();

  void setAltitude(double altitude);

  /**
   * Check this before relying on getAltitude().
   */
  boolean hasValidAltitude();
    
  /**
   * Symbol name is kept separate from the identification and the comment.
   */
  String getSymbolName();
  
  void setSymbolName(String name);
  
}
