// Stand-in for a Swing map viewer component: a point given by latitude and longitude.
package org.openstreetmap.gui.jmapviewer.interfaces;

public interface ICoordinate
{
  double getLat();

  void setLat(double lat);

  double getLon();

  void setLon(double lon);
}
