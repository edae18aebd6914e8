/*
 * Holds one child's placement in a Grid: the anchor column and row, how many columns and rows it
 * spans, horizontal and vertical alignment, optional weights and fill flags. Each positional
 * constructor goes through the validating setters, so a bad value throws IllegalArgumentException
 * at construction. The no-argument constructor gives the cell at (0, 0) spanning 1x1 with centered
 * alignment. Grid clones each instance before storing it.
 */
package com.renretec.web.model;

public class GridConstraints implements Constraints, Cloneable {

  /**
   * Alignment codes are stored as ints. The DEFAULT values are aliases for center, and Grid turns
   * the codes into facelet strings.
   */
  public static final int ALIGN_LEFT = 1;
  public static final int ALIGN_CENTER = 2;
  public static final int ALIGN_RIGHT = 3;
  public static final int ALIGN_DEFAULT = ALIGN_CENTER;
  public static final int VALIGN_TOP = 1;
  public static final int VALIGN_CENTER = 2;
  public static final int VALIGN_BOTTOM = 3;
  public static final int VALIGN_DEFAULT = VALIGN_CENTER;


  private int gridX;
  private int gridY;
  private int spanX = 1;
  private int spanY = 1;
  private int align = ALIGN_DEFAULT;
  private int valign = VALIGN_DEFAULT;
  private Float weightX;
  private Float weightY;
  private boolean fillX;
  private boolean fillY;

  public GridConstraints() {
  }

  public GridConstraints(final int gridX, final int gridY) {
    this(gridX, gridY, 1, 1);
  }

  public GridConstraints(final int gridX, final int gridY, final int spanX, final int spanY) {
    this(gridX, gridY, spanX, spanY, ALIGN_DEFAULT, VALIGN_DEFAULT);
  }

  /**
   * The setters run in this order, so the first invalid argument decides which message is thrown.
   */
  public GridConstraints(final int gridX, final int gridY, final int spanX, final int spanY, final int align, final int valign) {
    setGridX(gridX);
    setGridY(gridY);
    setSpanX(spanX);
    setSpanY(spanY);
    setAlign(align);
    setValign(valign);
  }

  /**
   * Rows and columns count from 0, so negative anchors are refused.
   */
  public void setGridX(final int gridX) {
    if (gridX < 0) {
      throw new IllegalArgumentException("gridX should be  >=0, but equals " + gridX);
    }
    this.gridX = gridX;
  }

  public void setGridY(final int gridY) {
    if (gridY < 0) {
      throw new IllegalArgumentException("gridY should be  >=0, but equals " + gridY);
    }
    this.gridY = gridY;
  }

  /**
   * A span counts covered cells including the anchor, so 1 is the smallest valid value; spanX 3 at
   * gridX 2 covers columns 2 to 4.
   */
  public void setSpanX(final int spanX) {
    if (spanX < 1) {
      throw new IllegalArgumentException("spanX should be  >=1, but equals " + spanX);
    }

    this.spanX = spanX;
  }

  public void setSpanY(final int spanY) {
    if (spanY < 1) {
      throw new IllegalArgumentException("spanY should be  >=1, but equals " + spanY);
    }

    this.spanY = spanY;
  }

  /**
   * Only the three defined codes pass; 0 or 4, for example, throws.
   */
  public void setAlign(final int align) {
    if (align != ALIGN_DEFAULT && align != ALIGN_LEFT && align != ALIGN_CENTER && align != ALIGN_RIGHT) {
      throw new IllegalArgumentException("Illegal value for align: " + align);
    }
    this.align = align;
  }

  public void setValign(final int valign) {
    if (valign != VALIGN_DEFAULT && valign != VALIGN_TOP && valign != VALIGN_CENTER && valign != VALIGN_BOTTOM) {
      throw new IllegalArgumentException("Illegal value for valign: " + valign);
    }
    this.valign = valign;
  }

  /**
   * null means no weight. Otherwise the value must lie in 0..1 inclusive, so 1.5f or -0.1f throws.
   */
  public void setWeightX(final Float weightX) {
    if (weightX != null && (weightX < 0 || weightX > 1)) {
      throw new IllegalArgumentException("Weight should be 0<=weight<=1, but found " + weightX);
    }
    this.weightX = weightX;
  }

  public void setWeightY(final Float weightY) {
    if (weightY != null && (weightY < 0 || weightY > 1)) {
      throw new IllegalArgumentException("Weight should be 0<=weight<=1, but found " + weightY);
    }
    this.weightY = weightY;
  }

  public void setFillX(final boolean fillX) {
    this.fillX = fillX;
  }

  public void setFillY(final boolean fillY) {
    this.fillY = fillY;
  }

  public int getGridX() {
    return gridX;
  }

  public int getGridY() {
    return gridY;
  }

  public int getSpanX() {
    return spanX;
  }

  public int getSpanY() {
    return spanY;
  }

  public int getAlign() {
    return align;
  }

  public int getValign() {
    return valign;
  }

  public Float getWeightX() {
    return weightX;
  }

  public Float getWeightY() {
    return weightY;
  }

  public boolean isFillX() {
    return fillX;
  }

  public boolean isFillY() {
    return fillY;
  }

  @Override
  public String toString() {
    // A child at column 2 spanning 1 and row 0 spanning 3 prints as x=2[+1], y=0[+3]. Grid uses
    // this in its intersection error.
    return "x=" + gridX + "[+" + spanX + "], y=" + gridY + "[+" + spanY + "]";
  }

  @Override
  public GridConstraints clone() {
    try {
      return (GridConstraints) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }
}
