// Stand-in for a Swing map viewer component: a round marker.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

public class MapMarkerCircle extends MapObjectImpl implements MapMarker
{
  private final Coordinate coordinate;
  private final double radius;
  private final STYLE markerStyle;

  public MapMarkerCircle(Coordinate coord, double radius)
  {
    this(null, null, coord, radius);
  }

  public MapMarkerCircle(String name, Coordinate coord, double radius)
  {
    this(null, name, coord, radius);
  }

  public MapMarkerCircle(Layer layer, Coordinate coord, double radius)
  {
    this(layer, null, coord, radius);
  }

  public MapMarkerCircle(double lat, double lon, double radius)
  {
    this(null, null, new Coordinate(lat, lon), radius);
  }

  public MapMarkerCircle(Layer layer, double lat, double lon, double radius)
  {
    this(layer, null, new Coordinate(lat, lon), radius);
  }

  public MapMarkerCircle(Layer layer, String name, Coordinate coord, double radius)
  {
    this(layer, name, coord, radius, STYLE.VARIABLE, getDefaultStyle());
  }

  public MapMarkerCircle(Layer layer, String name, Coordinate coord, double radius, STYLE markerStyle, Style style)
  {
    super(layer, name, style);
    this.coordinate = coord != null ? coord : new Coordinate(0, 0);
    this.radius = radius;
    this.markerStyle = markerStyle;
  }

  public static Style getDefaultStyle()
  {
    return new Style(Color.BLACK, Color.YELLOW, new BasicStroke(), getDefaultFont());
  }

  public Coordinate getCoordinate()
  {
    return coordinate;
  }

  public double getLat()
  {
    return coordinate.getLat();
  }

  public void setLat(double lat)
  {
    coordinate.setLat(lat);
  }

  public double getLon()
  {
    return coordinate.getLon();
  }

  public void setLon(double lon)
  {
    coordinate.setLon(lon);
  }

  public double getRadius()
  {
    return radius;
  }

  public STYLE getMarkerStyle()
  {
    return markerStyle;
  }

  public void paint(Graphics g, Point position, int radius)
  {
    int size = radius * 2;
    if (g instanceof Graphics2D && getBackColor() != null)
    {
      g.setColor(getBackColor());
      g.fillOval(position.x - radius, position.y - radius, size, size);
    }
    if (g instanceof Graphics2D && getStroke() != null)
    {
      ((Graphics2D) g).setStroke(getStroke());
    }
    g.setColor(getColor() != null ? getColor() : Color.BLACK);
    g.drawOval(position.x - radius, position.y - radius, size, size);
    paintText(g, position);
  }
}
