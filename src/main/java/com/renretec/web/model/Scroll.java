/*
 * Wraps a single child in a scrolling area rendered by the scroll facelet. It borrows the child's
 * title and icon and closes the child along with itself.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

public class Scroll extends AbstractRenderable {

  public static final String FACELET = "scroll-facelet.xhtml";

  public static final int DEFAULT_WIDTH = 500;
  public static final int DEFAULT_HEIGHT = 300;

  private Renderable child;
  private Integer width;
  private Integer height;

  public Scroll(final SessionContext sessionContext) {
    super(sessionContext);
  }

  public Scroll(final SessionContext sessionContext, final Renderable child) {
    super(sessionContext);
    setChild(child);
  }

  @Override
  public String getTitle() {
    // With no child, the title and icon are empty strings rather than null.
    return child == null ? "" : child.getTitle();
  }

  @Override
  public String getFacelet() {
    return FACELET;
  }

  @Override
  public String getIcon() {
    return child == null ? "" : child.getIcon();
  }

  public Renderable getChild() {
    return child;
  }

  public Integer getWidth() {
    // Width and height fall back to 500 and 300 while unset, and setting null restores the
    // default.
    return (width == null ? DEFAULT_WIDTH : width);
  }

  public Integer getHeight() {
    return (height == null ? DEFAULT_HEIGHT : height);
  }

  public void setChild(Renderable child) {
    this.child = child;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }
  
  @Override
  public void close(){
    super.close();
    if (child != null) {
      child.close();
    }
  }

}
