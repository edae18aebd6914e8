// Stand-in for a Swing map viewer component: a marker drawn at a point of the map.
package org.openstreetmap.gui.jmapviewer.interfaces;

import org.openstreetmap.gui.jmapviewer.Coordinate;

import java.awt.Graphics;
import java.awt.Point;

public interface MapMarker extends ICoordinate
{
  /**
   * FIXED markers keep their size in pixels; VARIABLE ones have a radius in degrees of latitude.
   */
  enum STYLE
  {
    FIXED, VARIABLE
  }

  Coordinate getCoordinate();

  double getRadius();

  STYLE getMarkerStyle();

  String getName();

  void paint(Graphics g, Point position, int radius);
}
