// Stand-in for a Swing map viewer component: a latitude and longitude.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;

public class Coordinate implements ICoordinate
{
  private double lat;
  private double lon;

  public Coordinate(double lat, double lon)
  {
    this.lat = lat;
    this.lon = lon;
  }

  public double getLat()
  {
    return lat;
  }

  public void setLat(double lat)
  {
    this.lat = lat;
  }

  public double getLon()
  {
    return lon;
  }

  public void setLon(double lon)
  {
    this.lon = lon;
  }

  @Override
  public String toString()
  {
    return "Coordinate[" + lat + ", " + lon + "]";
  }
}
