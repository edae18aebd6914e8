// Stand-in for a Swing map viewer component: line colour, fill colour, stroke and font of a map object.
package org.openstreetmap.gui.jmapviewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

public class Style
{
  private Color color;
  private Color backColor;
  private Stroke stroke;
  private Font font;

  public Style(Color color, Color backColor, Stroke stroke, Font font)
  {
    this.color = color;
    this.backColor = backColor;
    this.stroke = stroke;
    this.font = font;
  }

  public Color getColor()
  {
    return color;
  }

  public void setColor(Color color)
  {
    this.color = color;
  }

  public Color getBackColor()
  {
    return backColor;
  }

  public void setBackColor(Color backColor)
  {
    this.backColor = backColor;
  }

  public Stroke getStroke()
  {
    return stroke;
  }

  public void setStroke(Stroke stroke)
  {
    this.stroke = stroke;
  }

  public Font getFont()
  {
    return font;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }
}
