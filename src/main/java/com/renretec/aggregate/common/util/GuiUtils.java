package com.renretec.aggregate.common.util;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Finds the part of a screen that windows may use by subtracting the toolkit's screen insets from
 * the screen's bounds, and centers windows within that area; a null configuration falls back to
 * the default screen.
 */
public class GuiUtils
{
  /**
   * The size of the screen area that windows may use (without task bars and docks).
   */
  public static Dimension getVisibleScreenSize(GraphicsConfiguration gc)
  {
    Rectangle bounds = getVisibleScreenBounds(gc);
    return new Dimension(bounds.width, bounds.height);
  }
  
  private static Rectangle getVisibleScreenBounds(GraphicsConfiguration gc)
  {
    if (gc == null)
    {
      gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }
    
    Rectangle bounds = gc.getBounds();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    // For example, a 1920x1080 screen at 0,0 with a 40-pixel bottom inset gives 0,0,1920,1040.
    return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
  }
  
  public static void center(Window window)
  {
    center(window, false);
  }
  
  /**
   * Places the window in the middle of the visible area of its screen, after sizing it to its
   * contents if pack is set.
   */
  public static void center(Window window, boolean pack)
  {
    if (pack)
    {
      window.pack();
    }
    
    // Uses the window's own screen, so the window is centered on the monitor it is on.
    Rectangle screen = getVisibleScreenBounds(window.getGraphicsConfiguration());
    // A window wider or taller than the area is placed at the area's left or top edge instead of
    // at a negative offset.
    int x = screen.x + Math.max(0, (screen.width - window.getWidth()) / 2);
    int y = screen.y + Math.max(0, (screen.height - window.getHeight()) / 2);
    window.setLocation(x, y);
  }
}
