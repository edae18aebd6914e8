/*
 * Holds where a component sits in a grid layout container: its cell, its span in cells, anchor and
 * fill (GridBagConstraints values), four insets and two weights. Instances are plain mutable
 * beans, and WidgetExport writes every property that has both a getter and a setter as text, then
 * reads it back by the property's type, so the getter and setter pairs define the stored form.
 * isAbsolute answers false, which marks these as grid constraints. intersects tests whether two
 * cell areas overlap, and copyNoneCoordinateProperties copies every property except the cell.
 */
package com.renretec.aggregate.common.widget;

import java.awt.GridBagConstraints;
import java.io.Serializable;

/**
 * Constraints of a component in a grid layout container, with the meaning of GridBagConstraints:
 * cell, span, anchor, fill, insets and weights.
 */
public class WGridConstraints implements WConstraints, Serializable
{
  private int gridx;
  private int gridy;
  /**
   * Span defaults to one cell each way; intersects treats any span below 1, such as
   * GridBagConstraints.REMAINDER (0), as one cell.
   */
  private int gridwidth = 1;
  private int gridheight = 1;
  private int anchor = GridBagConstraints.CENTER;
  private int fill = GridBagConstraints.NONE;
  private int insetsTop;
  private int insetsLeft;
  private int insetsBottom;
  private int insetsRight;
  /**
   * Weights default to 1 here, where GridBagConstraints defaults them to 0.
   */
  private double weightx = 1;
  private double weighty = 1;
  
  public WGridConstraints()
  {
  }
  
  public WGridConstraints(int gridx, int gridy)
  {
    this.gridx = gridx;
    this.gridy = gridy;
  }
  
  /**
   * A component that fills its cell horizontally and/or vertically.
   */
  public WGridConstraints(int gridx, int gridy, boolean fillHorizontally, boolean fillVertically)
  {
    this(gridx, gridy);
    // When neither flag is set, fill stays NONE.
    if (fillHorizontally && fillVertically)
    {
      fill = GridBagConstraints.BOTH;
    }
    else if (fillHorizontally)
    {
      fill = GridBagConstraints.HORIZONTAL;
    }
    else if (fillVertically)
    {
      fill = GridBagConstraints.VERTICAL;
    }
  }
  
  /**
   * Always false for grid constraints; WidgetExport uses it to write the layout attribute as
   * "grid".
   */
  public boolean isAbsolute()
  {
    return false;
  }
  
  public int getGridx()
  {
    return gridx;
  }
  
  public void setGridx(int gridx)
  {
    this.gridx = gridx;
  }
  
  public int getGridy()
  {
    return gridy;
  }
  
  public void setGridy(int gridy)
  {
    this.gridy = gridy;
  }
  
  public int getGridwidth()
  {
    return gridwidth;
  }
  
  public void setGridwidth(int gridwidth)
  {
    this.gridwidth = gridwidth;
  }
  
  public int getGridheight()
  {
    return gridheight;
  }
  
  public void setGridheight(int gridheight)
  {
    this.gridheight = gridheight;
  }
  
  public int getAnchor()
  {
    return anchor;
  }
  
  public void setAnchor(int anchor)
  {
    this.anchor = anchor;
  }
  
  public int getFill()
  {
    return fill;
  }
  
  public void setFill(int fill)
  {
    this.fill = fill;
  }
  
  public int getInsetsTop()
  {
    return insetsTop;
  }
  
  public void setInsetsTop(int insetsTop)
  {
    this.insetsTop = insetsTop;
  }
  
  public int getInsetsLeft()
  {
    return insetsLeft;
  }
  
  public void setInsetsLeft(int insetsLeft)
  {
    this.insetsLeft = insetsLeft;
  }
  
  public int getInsetsBottom()
  {
    return insetsBottom;
  }
  
  public void setInsetsBottom(int insetsBottom)
  {
    this.insetsBottom = insetsBottom;
  }
  
  public int getInsetsRight()
  {
    return insetsRight;
  }
  
  public void setInsetsRight(int insetsRight)
  {
    this.insetsRight = insetsRight;
  }
  
  /**
   * Sets the four insets, in the order of java.awt.Insets.
   */
  public void setInsets(int top, int left, int bottom, int right)
  {
    this.insetsTop = top;
    this.insetsLeft = left;
    this.insetsBottom = bottom;
    this.insetsRight = right;
  }
  
  /**
   * Takes all properties of other grid constraints but the cell (gridx, gridy): span, anchor,
   * fill, insets and weights. Other constraints are ignored.
   */
  public void copyNoneCoordinateProperties(WConstraints other)
  {
    // A null or non-grid argument fails the instanceof test and leaves this object unchanged.
    if (!(other instanceof WGridConstraints))
    {
      return;
    }
    WGridConstraints cs = (WGridConstraints) other;
    gridwidth = cs.gridwidth;
    gridheight = cs.gridheight;
    anchor = cs.anchor;
    fill = cs.fill;
    insetsTop = cs.insetsTop;
    insetsLeft = cs.insetsLeft;
    insetsBottom = cs.insetsBottom;
    insetsRight = cs.insetsRight;
    weightx = cs.weightx;
    weighty = cs.weighty;
  }
  
  public double getWeightx()
  {
    return weightx;
  }
  
  public void setWeightx(double weightx)
  {
    this.weightx = weightx;
  }
  
  public double getWeighty()
  {
    return weighty;
  }
  
  public void setWeighty(double weighty)
  {
    this.weighty = weighty;
  }
  
  /**
   * True when the other constraints occupy at least one cell of these.
   */
  public boolean intersects(WGridConstraints other)
  {
    // Half-open interval overlap on both axes, with spans below 1 counted as one cell. Example:
    // this at (0,0) spanning 2x1 and other at (1,0) spanning 1x1 give 0<2, 1<2, 0<1 and 0<1, so
    // true; moving other to (2,0) makes 2<0+2 false.
    return gridx < other.gridx + Math.max(other.gridwidth, 1) && other.gridx < gridx + Math.max(gridwidth, 1) && gridy < other.gridy + Math.max(other.gridheight, 1)
        && other.gridy < gridy + Math.max(gridheight, 1);
  }
  
  @Override
  public WGridConstraints clone()
  {
    try
    {
      // Every field is a primitive, so the field-by-field copy shares no state with this object.
      return (WGridConstraints) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof WGridConstraints))
    {
      return false;
    }
    WGridConstraints o = (WGridConstraints) obj;
    return gridx == o.gridx && gridy == o.gridy && gridwidth == o.gridwidth && gridheight == o.gridheight && anchor == o.anchor && fill == o.fill && insetsTop == o.insetsTop
        && insetsLeft == o.insetsLeft && insetsBottom == o.insetsBottom && insetsRight == o.insetsRight && weightx == o.weightx && weighty == o.weighty;
  }
  
  @Override
  public int hashCode()
  {
    // Uses only cell and span, which equal objects always share, so equal objects get equal
    // hashes; objects that differ only in anchor, fill, insets or weights collide.
    return ((gridx * 31 + gridy) * 31 + gridwidth) * 31 + gridheight;
  }
  
  @Override
  public String toString()
  {
    // Shows only cell and span, e.g. "[1, 2 / 3x1]" for cell (1,2) spanning three columns.
    return "[" + gridx + ", " + gridy + " / " + gridwidth + "x" + gridheight + "]";
  }
}
