/*
 * Holds one waypoint's name, comment, symbol name and coordinates. Altitude starts as NaN, and
 * hasValidAltitude and toString use that NaN to tell an unset altitude from a real one.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

/**
 * Point on the earth; the altitude is valid only once it has been set.
 */
public class GPSWaypointImpl implements GPSWaypoint {

  protected String identification_;
  protected String comment_;
  protected String symbol_name_;
  protected double latitude_;
  protected double longitude_;
  /**
   * NaN marks "no altitude"; passing NaN to setAltitude makes the altitude invalid again.
   */
  protected double altitude_ = Double.NaN;

  public GPSWaypointImpl() {
  }

  public String getIdentification() {
    return identification_;
  }

  public void setIdentification(String identification) {
    identification_ = identification;
  }

  public String getComment() {
    return comment_;
  }

  public void setComment(String comment) {
    comment_ = comment;
  }

  public double getLatitude() {
    return latitude_;
  }

  public void setLatitude(double latitude) {
    latitude_ = latitude;
  }

  public double getLongitude() {
    return longitude_;
  }

  public void setLongitude(double longitude) {
    longitude_ = longitude;
  }

  public double getAltitude() {
    return altitude_;
  }

  public void setAltitude(double altitude) {
    altitude_ = altitude;
  }

  public boolean hasValidAltitude() {
    return !Double.isNaN(altitude_);
  }

  public String getSymbolName() {
    return symbol_name_;
  }

  public void setSymbolName(String name) {
    symbol_name_ = name;
  }

  /**
   * The altitude is appended only when valid; for example, id "A" at 1.5, 2.0 without an altitude
   * prints "[A: 1.5, 2.0]".
   */
  public String toString() {
    return "[" + identification_ + ": " + latitude_ + ", " + longitude_ + (hasValidAltitude() ? ", " + altitude_ : "") + "]";
  }
}
