// Stand-in for a Swing LED display component: the colour of the lit dots of a token.
package com.swingleddisplay.elements;

import java.awt.Color;

public interface ColorModel
{
  /**
   * Colour of the dot at a position of the token's text.
   */
  Color getColor(int position);
}
