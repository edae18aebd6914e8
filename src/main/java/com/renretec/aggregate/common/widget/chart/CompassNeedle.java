/*
 * Holds the look of one compass needle as a mutable bean: an integer type code taken from the
 * constants below, plus fill and outline paints. The no-argument constructor gives a red pointer
 * outlined in black, the other sets all three at once, and clone gives a needle that can be
 * changed without touching its source.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;

/**
 * A needle of a compass: its shape (one of the needle types of the compass plot) and colors. The
 * needle of index n shows the value of the n-th dataset.
 */
public class CompassNeedle implements Cloneable, Serializable
{
  /**
   * Plain int codes from 0 to 9. The constructor and setType store any int unchecked, so callers
   * must keep the value within these constants.
   */
  public static final int TYPE_ARROW = 0;
  public static final int TYPE_LINE = 1;
  public static final int TYPE_LONG = 2;
  public static final int TYPE_PIN = 3;
  public static final int TYPE_PLUM = 4;
  public static final int TYPE_POINTER = 5;
  public static final int TYPE_SHIP = 6;
  public static final int TYPE_WIND = 7;
  public static final int TYPE_ARROW_MIDDLE = 8;
  public static final int TYPE_LINE_MIDDLE = 9;
  
  /**
   * Defaults used by the no-argument constructor only; the three-argument one overwrites all
   * three.
   */
  private int type = TYPE_POINTER;
  private Paint fillPaint = Color.RED;
  private Paint outlinePaint = Color.BLACK;
  
  public CompassNeedle()
  {
  }
  
  public CompassNeedle(int type, Paint fillPaint, Paint outlinePaint)
  {
    this.type = type;
    this.fillPaint = fillPaint;
    this.outlinePaint = outlinePaint;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public Paint getFillPaint()
  {
    return fillPaint;
  }
  
  public void setFillPaint(Paint fillPaint)
  {
    this.fillPaint = fillPaint;
  }
  
  public Paint getOutlinePaint()
  {
    return outlinePaint;
  }
  
  public void setOutlinePaint(Paint outlinePaint)
  {
    this.outlinePaint = outlinePaint;
  }
  
  @Override
  public CompassNeedle clone()
  {
    try
    {
      // This is a shallow copy: the paint objects are shared, not copied. The class implements
      // Cloneable, so the exception is never thrown, and wrapping it only satisfies the compiler.
      return (CompassNeedle) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
