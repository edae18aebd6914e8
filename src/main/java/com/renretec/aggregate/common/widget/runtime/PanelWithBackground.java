/*
 * A JPanel that, after its normal painting, draws an optional image placed by a JFreeChart Align
 * constant within the panel's bounds. The image starts at its natural size at the origin, and
 * Align.align moves it, or resizes it for the fit flags, before it is drawn. Neither setter
 * repaints, so a new image or alignment appears on the next paint.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.jfree.ui.Align;

public class PanelWithBackground extends JPanel
{
  private Image image;
  
  private int imageAlignment;
  
  public PanelWithBackground(Image image, int imageAlignment)
  {
    this.image = image;
    this.imageAlignment = imageAlignment;
  }
  
  public PanelWithBackground(LayoutManager layout, Image image, int imageAlignment)
  {
    super(layout);
    this.image = image;
    this.imageAlignment = imageAlignment;
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    
    if (image != null)
    {
      // If the image has not finished loading, getWidth(null) and getHeight(null) return -1, so
      // the destination starts with a negative size.
      Rectangle2D dest = new Rectangle2D.Double(0, 0, image.getWidth(null), image.getHeight(null));
      
      Dimension size = this.getSize();
      
      Align.align(dest, new Rectangle(0, 0, size.width, size.height), imageAlignment);
      
      // The width and height from dest are passed to drawImage, so any resizing done by
      // Align.align is applied to the image.
      g.drawImage(image, (int) dest.getX(), (int) dest.getY(), (int) dest.getWidth(), (int) dest.getHeight(), null);
    }
  }
  
  public void setImage(Image image)
  {
    this.image = image;
  }
  
  public void setImageAlignment(int imageAlignment)
  {
    this.imageAlignment = imageAlignment;
  }
  
}
