// Stand-in for a Swing map viewer component: a polygon (or, with its points run back, a line) on the map.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.util.List;

public class MapPolygonImpl extends MapObjectImpl
{
  private final List<? extends ICoordinate> points;

  public MapPolygonImpl(Layer layer, String name, List<? extends ICoordinate> points, Style style)
  {
    super(layer, name, style);
    this.points = points;
  }

  public static Style getDefaultStyle()
  {
    return new Style(Color.BLUE, new Color(100, 100, 100, 50), new BasicStroke(2), getDefaultFont());
  }

  public List<? extends ICoordinate> getPoints()
  {
    return points;
  }

  public void paint(Graphics g, List<Point> points)
  {
    Polygon polygon = new Polygon();
    for (Point p : points)
    {
      polygon.addPoint(p.x, p.y);
    }
    if (polygon.npoints == 0)
    {
      return;
    }
    if (g instanceof Graphics2D && getStroke() != null)
    {
      ((Graphics2D) g).setStroke(getStroke());
    }
    if (getBackColor() != null)
    {
      g.setColor(getBackColor());
      g.fillPolygon(polygon);
    }
    g.setColor(getColor() != null ? getColor() : Color.BLUE);
    g.drawPolygon(polygon);
    java.awt.Rectangle r = polygon.getBounds();
    paintText(g, new Point(r.x + r.width / 2, r.y + r.height / 2));
  }
}
