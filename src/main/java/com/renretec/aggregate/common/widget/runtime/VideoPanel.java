/*
 * A JLabel that shows video frames as its icon, anchored top-left. Over the icon it paints two
 * texts: an FPS text in bold 14-point on a black box in the top-left corner, and a status text
 * centred in the label. A null or empty text is not drawn. setImage can stretch each frame to the
 * label's current size when scaled is set. The status setters repaint at once; the FPS setters do
 * not, so new FPS text shows on the next repaint, for example after the next setImage.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.ReplicateScaleFilter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class VideoPanel extends JLabel
{
  
  private String fps = null;
  private String status = null;
  private boolean scaled = false;
  private Color statusColor = Color.black;
  private Color fpsColor = Color.white;
  
  public VideoPanel()
  {
    super();
    setHorizontalAlignment(JLabel.LEFT);
    setVerticalAlignment(JLabel.TOP);
    setDoubleBuffered(true);
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (fps != null && !fps.isEmpty())
    {
      // The black box spans from x 0 to the text width, while the text starts at x 3, so the text
      // ends 3 pixels past the box. For example, text 40 wide in a 17-pixel line gets a 40x17 box
      // and runs from x 3 to x 43. Drawing at the ascent puts the top of the text at y 0.
      int x = 3;
      Font font = new Font(this.getFont().getName(), Font.BOLD, 14);
      g.setFont(font);
      FontMetrics fm = g.getFontMetrics(font);
      g.setColor(Color.black);
      int height = fm.getHeight();
      // calculate the width of the drawn string
      int width = (int) fm.getStringBounds(fps, g).getWidth();
      g.fillRect(0, 0, width, height);
      
      g.setColor(fpsColor);
      g.drawString(fps, x, fm.getAscent());
    }
    
    if (status != null && !status.isEmpty())
    {
      // The status uses the label's own font. Because setFont runs first, g.getFontMetrics() below
      // measures with that same font.
      Font font = this.getFont();
      g.setFont(font);
      FontMetrics fm = g.getFontMetrics(font);
      // calculate where to draw
      int width = (int) g.getFontMetrics().getStringBounds(status, g).getWidth();
      // For example, in a 200x100 label with text 60 wide, x is 100 - 30 = 70 and y is 50. The
      // baseline is placed at y plus the ascent, so the top of the text sits on the vertical
      // middle.
      int x = this.getWidth() / 2 - width / 2;
      int y = this.getHeight() / 2;
      
      g.setColor(statusColor);
      g.drawString(status, x, y + fm.getAscent());
    }
  }
  
  public void setImage(Image image)
  {
    if (scaled && getWidth() > 0 && getHeight() > 0)
    {
      // Scales to the label's current size. If the label has not been laid out yet, its size is
      // 0x0 and the frame is shown unscaled.
      ImageFilter imgf = new ReplicateScaleFilter(getWidth(), getHeight());
      ImageProducer ip = new FilteredImageSource(image.getSource(), imgf);
      image = createImage(ip);
    }
    setIcon(new ImageIcon(image));
    revalidate();
    repaint();
  }
  
  public void clearImage()
  {
    setIcon(null);
    revalidate();
    repaint();
  }
  
  /**
   * Stores the text only; nothing is repainted until the next repaint.
   */
  public void setFPS(String fps)
  {
    this.fps = fps;
  }
  
  public void setFPS(String fps, Color color)
  {
    this.fps = fps;
    this.fpsColor = color;
  }
  
  public void clearFPS()
  {
    this.fps = null;
    revalidate();
    repaint();
  }
  
  public void clearStatus()
  {
    this.status = null;
    revalidate();
    repaint();
  }
  
  public void setStatus(String status)
  {
    this.status = status;
    revalidate();
    repaint();
  }
  
  public void setStatus(String status, Color color)
  {
    this.status = status;
    this.statusColor = color;
    revalidate();
    repaint();
  }
  
  public boolean isScaled()
  {
    return scaled;
  }
  
  /**
   * Affects only later setImage calls; the icon already shown is not rescaled.
   */
  public void setScaled(boolean scaled)
  {
    this.scaled = scaled;
  }
  
}
