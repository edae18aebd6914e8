/*
 * A JLabel that, when its flag is set, paints a small blue triangle in its top-right corner on top
 * of the normal label painting.
 */
package com.renretec.aggregate.component.propertieseditor;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

public class AnnotatedLabel extends JLabel {
  
  private boolean drawAnnotation;

  public AnnotatedLabel(boolean drawAnnotation) {
    this.drawAnnotation = drawAnnotation;

  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    
    if (drawAnnotation) {
      final int size = 5;
      // With size 5 and a width of 100 the corners are (95,1), (100,1) and (100,5), a right
      // triangle in the top-right corner drawn after super.paint so it covers the text.
      final int[] xa = new int[] {getWidth() - size, getWidth(), getWidth()};
      final int[] ya = new int[] {1, 1, size};
      g.setColor(Color.BLUE);
      g.fillPolygon(xa, ya, xa.length);
    }
  }

  public boolean isDrawAnnotation() {
    return drawAnnotation;
  }

  public void setDrawAnnotation(boolean drawAnnotation) {
    this.drawAnnotation = drawAnnotation;
  }
  
}
