// Stand-in for a Swing map viewer component: base of the markers and polygons, with layer, name and style.
package org.openstreetmap.gui.jmapviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Stroke;

public abstract class MapObjectImpl
{
  private Layer layer;
  private String name;
  private Style style;
  private boolean visible = true;

  protected MapObjectImpl(Layer layer, String name, Style style)
  {
    this.layer = layer;
    this.name = name;
    this.style = style;
  }

  public static Font getDefaultFont()
  {
    return new Font(Font.SANS_SERIF, Font.PLAIN, 10);
  }

  public Layer getLayer()
  {
    return layer;
  }

  public void setLayer(Layer layer)
  {
    this.layer = layer;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Style getStyle()
  {
    return style;
  }

  public void setStyle(Style style)
  {
    this.style = style;
  }

  private Style style()
  {
    if (style == null)
    {
      style = new Style(Color.BLACK, null, null, null);
    }
    return style;
  }

  public Color getColor()
  {
    return style().getColor();
  }

  public void setColor(Color color)
  {
    style().setColor(color);
  }

  public Color getBackColor()
  {
    return style().getBackColor();
  }

  public void setBackColor(Color backColor)
  {
    style().setBackColor(backColor);
  }

  public Stroke getStroke()
  {
    return style().getStroke();
  }

  public Font getFont()
  {
    return style().getFont();
  }

  public void setFont(Font font)
  {
    style().setFont(font);
  }

  public boolean isVisible()
  {
    return visible && (layer == null || layer.isVisible());
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  /**
   * Draws the name beside the given point.
   */
  public void paintText(Graphics g, Point position)
  {
    if (name != null && g != null && position != null)
    {
      g.setColor(Color.DARK_GRAY);
      g.setFont(getFont() != null ? getFont() : getDefaultFont());
      g.drawString(name, position.x + 5, position.y + 5);
    }
  }
}
