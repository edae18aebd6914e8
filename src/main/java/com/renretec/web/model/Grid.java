/*
 * Lays out child renderables on a table of integer columns and rows for the grid facelet. Children
 * and their placement constraints share one insertion-ordered map. addChild stores a checked copy
 * of each constraint, getMaxX and getMaxY derive the grid's extent from the map, and getRows turns
 * the map into rows of TD cells, with null where a spanned child covers a slot. Closing the grid
 * closes each child.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Grid extends AbstractRenderable {

  private static final String VALIGN_BOTTOM = "bottom";
  private static final String VALIGN_MIDDLE = "middle";
  private static final String VALIGN_TOP = "top";
  private static final String ALIGN_RIGHT = "right";
  private static final String ALIGN_CENTER = "center";
  private static final String ALIGN_LEFT = "left";

  public static final String FACELET = "grid-facelet.xhtml";

  /**
   * Insertion order fixes the order of getChildren and of the writes in getRows. Re-adding a
   * renderable at a free position keeps its place in that order but takes the new constraints.
   */
  protected Map<Renderable, GridConstraints> comptable = new LinkedHashMap<Renderable, GridConstraints>();
  
  private String title;
  private String icon;
  private Toolbar toolbar;

  public Grid(final SessionContext sessionContext) {
    super(sessionContext);
  }

  /**
   * Places the child at column 0 on the row after the last occupied one. getMaxY starts at 0, so
   * on an empty grid the first child lands on row 1. After a child at gridY 0 with spanY 3, maxY
   * is 2 and the next child goes to (0, 3).
   */
  public void addChild(final Renderable r) {
    int maxY = getMaxY();
    final GridConstraints c = new GridConstraints(0, maxY + 1);
    addChild(r, c);
  }

  public void addChild(final Renderable r, final Constraints c) {
    if (r == null) {
      throw new IllegalArgumentException("Child is null");
    }

    if (!(c instanceof GridConstraints)) {
      throw new IllegalArgumentException("Constraints aren't instanceof GridConstraints");
    }

    // A private copy stops later edits to the caller's object from moving a placed child or
    // getting past the intersection check.
    final GridConstraints cc = ((GridConstraints) c).clone();
    if (!checkIntersections(cc)) {
      throw new IllegalArgumentException("Can't add child since it intersects another one. Constraints: " + cc);
    }
    comptable.put(r, cc);
  }
  
  public void clear(){
    comptable.clear();
  }
  
  public List<Renderable> getChildren(){
    final List<Renderable> children = new LinkedList<Renderable>(comptable.keySet());
    return Collections.unmodifiableList(children);
  }
  
  public int getMinX() {
    int minX = 0;
    for (GridConstraints c : comptable.values()) {
      minX = Math.min(minX, c.getGridX());
    }
    return minX;
  }

  public int getMinY() {
    int minY = 0;
    for (GridConstraints c : comptable.values()) {
      minY = Math.min(minY, c.getGridY());
    }
    return minY;
  }

  public int getMaxX() {
    int maxX = 0;
    for (GridConstraints c : comptable.values()) {
      // A child's last column is gridX + spanX - 1, so x=1 with spanX 2 reaches column 2. An empty
      // grid yields 0.
      maxX = Math.max(maxX, c.getGridX() + c.getSpanX() - 1);
    }
    return maxX;
  }

  public int getMaxY() {
    int maxY = 0;
    for (GridConstraints c : comptable.values()) {
      maxY = Math.max(maxY, c.getGridY() + c.getSpanY() - 1);
    }
    return maxY;
  }

  /**
   * Rejects the candidate when its top-left cell lies inside any existing child's rectangle. For
   * example, a child at x=1 with spanX 2 covers columns 1 and 2, so a candidate at x=2 on a
   * covered row is refused. Only the candidate's corner cell is tested.
   */
  protected boolean checkIntersections(GridConstraints cj) {
    for (Map.Entry<Renderable, GridConstraints> i : comptable.entrySet()) {
      GridConstraints ci = i.getValue(); // existing constraints
      if (ci.getGridX() <= cj.getGridX() && cj.getGridX() <= ci.getGridX() + ci.getSpanX() - 1 &&
              ci.getGridY() <= cj.getGridY() && cj.getGridY() <= ci.getGridY() + ci.getSpanY() - 1) {
        return false;
      }
    }
    return true;
  }

  public List<TR> getRows() {
    TD[][] tds = new TD[getMaxY() + 1][getMaxX() + 1];
    for (int i = 0; i < tds.length; i++) {
      // Every slot of a row holds the same empty TD object, which marks a gap that no child
      // covers.
      Arrays.fill(tds[i], new TD());
    }
    // Each child nulls every slot of its span, then puts its own TD at the anchor. A child at
    // (0,0) spanning 2x1 makes row 0 [TD(child, spanX 2), null], so null means covered and a plain
    // TD means empty.
    for (Map.Entry<Renderable, GridConstraints> i : comptable.entrySet()) {
      GridConstraints c = i.getValue();
      for (int y = 0; y < c.getSpanY(); y++) {
        for (int x = 0; x < c.getSpanX(); x++) {
          tds[c.getGridY() + y][c.getGridX() + x] = null;
        }
      }
      tds[c.getGridY()][c.getGridX()] = new TD(i.getKey(), c.getSpanX(), c.getSpanY(), getAlignString(c.getAlign()), getValignString(c.getValign()), c.isFillX(), c.isFillY());
    }
    LinkedList<TR> trs = new LinkedList<TR>();
    for (int i = 0; i < tds.length; i++) {
      trs.add(new TR(tds[i]));
    }
    return Collections.unmodifiableList(trs);
  }

  /**
   * Maps alignment constants to the strings the facelet uses, with center for any other value;
   * getValignString does the same with middle.
   */
  protected String getAlignString(final int align) {
    switch (align) {
      case GridConstraints.ALIGN_LEFT:
        return ALIGN_LEFT;
      case GridConstraints.ALIGN_CENTER:
        return ALIGN_CENTER;
      case GridConstraints.ALIGN_RIGHT:
        return ALIGN_RIGHT;
    }
    return ALIGN_CENTER;
  }

  protected String getValignString(final int valign) {
    switch (valign) {
      case GridConstraints.VALIGN_TOP:
        return VALIGN_TOP;
      case GridConstraints.VALIGN_CENTER:
        return VALIGN_MIDDLE;
      case GridConstraints.VALIGN_BOTTOM:
        return VALIGN_BOTTOM;
    }
    return VALIGN_MIDDLE;
  }
  
  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getIcon() {
    return icon;
  }
  
  @Override
  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  public String getFacelet() {
    return FACELET;
  }

  /**
   * One grid row. Its cells are a fixed-size view of the row array and may include null for
   * covered slots.
   */
  public class TR {

    private List<TD> tds;

    public TR(final TD[] tds) {
      this.tds = Arrays.asList(tds);
    }

    public List<TD> getCells() {
      return Collections.unmodifiableList(tds);
    }
  }

  public class TD {

    private Renderable renderable;
    private int spanX = 1;
    private int spanY = 1;
    private String align;
    private String valign;
    private Float weightX;
    private Float weightY;

    private ParentConstraints parentConstraints = new ParentConstraints();

    public TD() {
    }

    public TD(final Renderable renderable, final int spanX, final int spanY, final String align, final String valign, final boolean fillX, final boolean fillY) {
      this.renderable = renderable;
      this.spanX = spanX;
      this.spanY = spanY;
      this.align = align;
      this.valign = valign;
      this.parentConstraints.setFillX(fillX);
      this.parentConstraints.setFillY(fillY);
    }

    public Renderable getRenderable() {
      return renderable;
    }

    public int getSpanX() {
      return spanX;
    }

    public int getSpanY() {
      return spanY;
    }

    public String getAlign() {
      return align;
    }

    public String getValign() {
      return valign;
    }

    public Float getWeightX() {
      return weightX;
    }

    public Float getWeightY() {
      return weightY;
    }

    public ParentConstraints getParentConstraints() {
      return parentConstraints;
    }

  }
  
  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
  }
  
  @Override
  public String getParamName() {
    return "grid";
  }
  
  /**
   * Closes the grid itself before each child, in map order.
   */
  @Override
  public void close(){
    super.close();
    for(Renderable renderable : comptable.keySet()){
      renderable.close();
    }
  }
  
}
