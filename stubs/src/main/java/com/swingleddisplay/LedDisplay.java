// Stand-in for a Swing LED display component: text drawn as a matrix of round dots. The text is
// drawn one pixel per dot at a font size fitting the dot rows, and each lit pixel lights its dot.
package com.swingleddisplay;

import com.swingleddisplay.elements.DisplayElement;
import com.swingleddisplay.elements.Token;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class LedDisplay
{
  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_TOP = 1;
  public static final int ANCHOR_LEFT = 2;
  public static final int ANCHOR_RIGHT = 3;
  public static final int ANCHOR_BOTTOM = 4;
  public static final int ANCHOR_TOP_LEFT = 5;
  public static final int ANCHOR_TOP_RIGHT = 6;
  public static final int ANCHOR_BOTTOM_LEFT = 7;
  public static final int ANCHOR_BOTTOM_RIGHT = 8;

  private static final int PREFERRED_ROWS = 9;

  private DisplayElement displayElement;
  private Color backgroundColor = Color.BLACK;
  private Color dotOffColor = new Color(40, 40, 40);
  private int anchor = ANCHOR_CENTER;
  private int dotWidth = 3;
  private int dotHeight = 3;
  private int hGap = 1;
  private int vGap = 1;
  private int padTop;
  private int padLeft;
  private int padBottom;
  private int padRight;
  private final Panel panel = new Panel();
  private final B c;

  LedDisplay()
  {
    c = new B(panel);
    c.start();
  }

  private class Panel extends JComponent
  {
    @Override
    public Dimension getPreferredSize()
    {
      String text = getText();
      int cols = Math.max(1, text.length() * 6);
      return new Dimension(padLeft + padRight + cols * (dotWidth + hGap), padTop + padBottom + PREFERRED_ROWS * (dotHeight + vGap));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      paintDisplay((Graphics2D) g, getWidth(), getHeight());
    }
  }

  private String getText()
  {
    StringBuilder sb = new StringBuilder();
    Token[] tokens = displayElement != null ? displayElement.getTokens() : null;
    if (tokens != null)
    {
      for (Token t : tokens)
      {
        if (t != null && t.getDisplayValue() != null)
        {
          sb.append(t.getDisplayValue());
        }
      }
    }
    return sb.toString();
  }

  private void paintDisplay(Graphics2D g, int width, int height)
  {
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);
    int stepX = dotWidth + hGap;
    int stepY = dotHeight + vGap;
    int cols = Math.max(0, (width - padLeft - padRight) / stepX);
    int rows = Math.max(0, (height - padTop - padBottom) / stepY);
    if (cols == 0 || rows == 0)
    {
      return;
    }
    boolean[][] lit = new boolean[rows][cols];
    Color[][] colors = new Color[rows][cols];
    Token[] tokens = displayElement != null ? displayElement.getTokens() : null;
    if (tokens != null)
    {
      rasterize(tokens, lit, colors, rows, cols);
    }
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    for (int r = 0; r < rows; r++)
    {
      for (int col = 0; col < cols; col++)
      {
        g.setColor(lit[r][col] ? colors[r][col] : dotOffColor);
        g.fillOval(padLeft + col * stepX, padTop + r * stepY, dotWidth, dotHeight);
      }
    }
  }

  private void rasterize(Token[] tokens, boolean[][] lit, Color[][] colors, int rows, int cols)
  {
    Font font = new Font(Font.MONOSPACED, Font.PLAIN, Math.max(6, rows));
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    Graphics2D pg = probe.createGraphics();
    FontMetrics fm = pg.getFontMetrics(font);
    pg.dispose();

    String text = getText();
    int textWidth = Math.max(1, fm.stringWidth(text));
    int textHeight = Math.min(rows, fm.getAscent() + fm.getDescent());

    int x0 = (cols - textWidth) / 2;
    int y0 = (rows - textHeight) / 2;
    if (anchor == ANCHOR_LEFT || anchor == ANCHOR_TOP_LEFT || anchor == ANCHOR_BOTTOM_LEFT)
    {
      x0 = 0;
    }
    else if (anchor == ANCHOR_RIGHT || anchor == ANCHOR_TOP_RIGHT || anchor == ANCHOR_BOTTOM_RIGHT)
    {
      x0 = cols - textWidth;
    }
    if (anchor == ANCHOR_TOP || anchor == ANCHOR_TOP_LEFT || anchor == ANCHOR_TOP_RIGHT)
    {
      y0 = 0;
    }
    else if (anchor == ANCHOR_BOTTOM || anchor == ANCHOR_BOTTOM_LEFT || anchor == ANCHOR_BOTTOM_RIGHT)
    {
      y0 = rows - textHeight;
    }

    BufferedImage img = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D ig = img.createGraphics();
    ig.setFont(font);
    ig.setColor(Color.WHITE);
    int x = x0;
    int[] starts = new int[tokens.length];
    for (int i = 0; i < tokens.length; i++)
    {
      starts[i] = x;
      String s = tokens[i] != null ? tokens[i].getDisplayValue() : null;
      if (s != null)
      {
        ig.drawString(s, x, y0 + fm.getAscent());
        x += fm.stringWidth(s);
      }
    }
    ig.dispose();

    for (int r = 0; r < rows; r++)
    {
      for (int col = 0; col < cols; col++)
      {
        if ((img.getRGB(col, r) & 0xFF) > 127)
        {
          lit[r][col] = true;
          int t = 0;
          while (t + 1 < tokens.length && col >= starts[t + 1])
          {
            t++;
          }
          Token token = tokens[t];
          Color color = token != null && token.getColorModel() != null ? token.getColorModel().getColor(col - starts[t]) : null;
          colors[r][col] = color != null ? color : Color.RED;
        }
      }
    }
  }

  public JComponent getComponent()
  {
    return panel;
  }

  public DisplayElement getDisplayElement()
  {
    return displayElement;
  }

  public void setDisplayElement(DisplayElement displayElement)
  {
    this.displayElement = displayElement;
    panel.repaint();
  }

  public void setBackgroundColor(Color backgroundColor)
  {
    this.backgroundColor = backgroundColor != null ? backgroundColor : Color.BLACK;
    panel.repaint();
  }

  public void setDotOffColor(Color dotOffColor)
  {
    this.dotOffColor = dotOffColor != null ? dotOffColor : backgroundColor;
    panel.repaint();
  }

  /**
   * A null anchor keeps the text centred.
   */
  public void setAnchor(Integer anchor)
  {
    this.anchor = anchor != null ? anchor : ANCHOR_CENTER;
    panel.repaint();
  }

  public void setDotSize(int width, int height)
  {
    this.dotWidth = Math.max(1, width);
    this.dotHeight = Math.max(1, height);
    panel.revalidate();
  }

  public void setDotGaps(int horizontal, int vertical)
  {
    this.hGap = Math.max(0, horizontal);
    this.vGap = Math.max(0, vertical);
    panel.revalidate();
  }

  public void setPadding(int top, int left, int bottom, int right)
  {
    this.padTop = top;
    this.padLeft = left;
    this.padBottom = bottom;
    this.padRight = right;
    panel.revalidate();
  }
}
