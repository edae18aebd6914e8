// Stand-in for a Swing LED display component: one colour for every lit dot.
package com.swingleddisplay.elements;

import java.awt.Color;

public class DefaultColorModel implements ColorModel
{
  private final Color color;

  public DefaultColorModel(Color color)
  {
    this.color = color != null ? color : Color.RED;
  }

  public Color getColor(int position)
  {
    return color;
  }
}
