/*
 * Paints an optional helper over the panel after Swing has drawn the panel and all its children; a
 * new helper, or null, triggers a repaint only when it differs from the current one.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel that lets a drag-and-drop suggestor paint its hint over the panel's children.
 */
public class PanelWithPaintHelper extends JPanel
{
  /**
   * Paints over a panel after the panel and its children were painted.
   */
  public interface PaintHelper
  {
    void paint(Graphics g);
  }
  
  private PaintHelper paintHelper;
  
  public PaintHelper getPaintHelper()
  {
    return paintHelper;
  }
  
  /**
   * A null helper stops the extra painting; the panel repaints to erase the previous hint.
   */
  public void setPaintHelper(PaintHelper paintHelper)
  {
    if (this.paintHelper != paintHelper)
    {
      this.paintHelper = paintHelper;
      repaint();
    }
  }
  
  @Override
  public void paint(Graphics g)
  {
    // paint rather than paintComponent, because paint draws the children last and the hint must
    // lie on top of them.
    super.paint(g);
    
    PaintHelper helper = paintHelper;
    if (helper != null)
    {
      // The helper draws on a copy, so its color, clip or transform changes do not reach other
      // painting; the copy is disposed even if the helper throws.
      Graphics g1 = g.create();
      try
      {
        helper.paint(g1);
      }
      finally
      {
        g1.dispose();
      }
    }
  }
}
