/*
 * Holds a route's name, comment, display flag, colour and an ordered list of waypoints. The
 * latitude, longitude and altitude bounds all go through one helper that scans that list on every
 * call, so they always reflect the list's current contents.
 */
package com.renretec.linkserver.plugin.device.virtual.gpx;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Route kept as a list of waypoints; the bounds are worked out from the points on each call
 * (0 for a route without points, altitude bounds over the points with a valid altitude only).
 */
public class GPSRouteImpl implements GPSRoute {

  protected String identification_;
  protected String comment_;
  protected boolean displayed_ = true;
  protected Color color_;
  /**
   * Raw list whose elements must be GPSWaypoint objects: getWaypoint and bound cast each element,
   * so any other object there would throw ClassCastException.
   */
  protected List waypoints_ = new ArrayList();

  public String getIdentification() {
    return identification_;
  }

  public void setIdentification(String ident) {
    identification_ = ident;
  }

  public String getComment() {
    return comment_;
  }

  public void setComment(String comment) {
    comment_ = comment;
  }

  public boolean isDisplayed() {
    return displayed_;
  }

  public void setDisplayed(boolean displayed) {
    displayed_ = displayed;
  }

  public Color getColor() {
    return color_;
  }

  public void setColor(Color color) {
    color_ = color;
  }

  /**
   * Returns the field itself rather than a copy, so changes made through the returned list show up
   * in size and in the bounds.
   */
  public List getWaypoints() {
    return waypoints_;
  }

  public void setWaypoints(List waypoints) {
    // A null argument is replaced by an empty list so add, size and bound never meet a null; a
    // non-null list is kept as given, not copied.
    waypoints_ = waypoints != null ? waypoints : new ArrayList();
  }

  public void addWaypoint(GPSWaypoint waypoint) {
    waypoints_.add(waypoint);
  }

  public void addWaypoint(int index, GPSWaypoint waypoint) {
    waypoints_.add(index, waypoint);
  }

  public GPSWaypoint getWaypoint(int index) throws IndexOutOfBoundsException {
    return (GPSWaypoint) waypoints_.get(index);
  }

  public void removeWaypoint(int index) throws IndexOutOfBoundsException {
    waypoints_.remove(index);
  }

  public void clear() {
    waypoints_.clear();
  }

  public int size() {
    return waypoints_.size();
  }

  public double getMinLatitude() {
    return bound(0, false);
  }

  public double getMaxLatitude() {
    return bound(0, true);
  }

  public double getMinLongitude() {
    return bound(1, false);
  }

  public double getMaxLongitude() {
    return bound(1, true);
  }

  public double getMinAltitude() {
    return bound(2, false);
  }

  public double getMaxAltitude() {
    return bound(2, true);
  }

  /**
   * The coordinate argument is 0 for latitude, 1 for longitude and 2 for altitude. NaN in res
   * means no value has been taken yet. For example, latitudes 10, -5, 3 with max false give
   * NaN→10, then -5, and -5 stays because 3 is not smaller.
   */
  private double bound(int coordinate, boolean max) {
    double res = Double.NaN;
    for (Object o : waypoints_) {
      GPSWaypoint wp = (GPSWaypoint) o;
      // Points whose altitude was never set are skipped, so they cannot become the minimum or
      // maximum altitude.
      if (coordinate == 2 && !wp.hasValidAltitude()) {
        continue;
      }
      double value = coordinate == 0 ? wp.getLatitude() : (coordinate == 1 ? wp.getLongitude() : wp.getAltitude());
      if (Double.isNaN(res) || (max ? value > res : value < res)) {
        res = value;
      }
    }
    // With no usable point the result is 0, which cannot be told apart from a real bound of 0.
    return Double.isNaN(res) ? 0 : res;
  }
}
