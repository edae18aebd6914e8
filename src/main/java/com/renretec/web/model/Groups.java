/*
 * Shows its children as a list of expandable groups through the groups facelet. Children sit in a
 * list, and getGroups builds one Group per child on first call and caches the result. Each change
 * to the child list drops the cache. The icon settings here are the fallbacks Group reads when a
 * group has no icon of its own, and closing the container closes each child.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Groups extends AbstractRenderable {

  public static final String FACELET = "groups-facelet.xhtml";

  private String title;
  private String icon;
  private boolean useChildIcons = true;
  private String expandedIcon;
  private String collapsedIcon;
  private Toolbar toolbar;

  private List<Renderable> children = new LinkedList<Renderable>();
  /**
   * Cache built by getGroups; null means it must be rebuilt. A rebuild creates new Group objects,
   * so expanded states set on the earlier ones are lost.
   */
  private List<Group> groups;

  public Groups(final SessionContext sessionContext) {
    super(sessionContext);
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getFacelet() {
    return FACELET;
  }

  @Override
  public String getIcon() {
    return icon;
  }

  @Override
  public Toolbar getToolbar() {
    return toolbar;
  }

  public void addChild(final Renderable r) {
    if (r == null) {
      throw new NullPointerException();
    }
    children.add(r);
    groups = null;
  }

  /**
   * The constraints are ignored, and children keep insertion order.
   */
  public void addChild(final Renderable r, final Constraints c) {
    addChild(r);
  }

  public void removeChild(final Renderable r) {
    children.remove(r);
    groups = null;
  }

  public void clear() {
    // Iterates over a copy because removeChild changes the list being walked, which would make an
    // iterator over that list fail.
    List<Renderable> c = new LinkedList<Renderable>(children);
    for (Renderable r : c) {
      removeChild(r);
    }
  }

  public List<Renderable> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public List<Group> getGroups() {
    if (groups != null) {
      return Collections.unmodifiableList(groups);
    }
    groups = new LinkedList<Group>();
    for (Renderable child : children) {
      Group g = new Group();
      // The back-reference lets each Group fall back to this container's icon settings.
      g.setGroups(this);
      g.setRenderable(child);
      groups.add(g);
    }
    return Collections.unmodifiableList(groups);
  }

  public boolean isUseChildIcons() {
    return useChildIcons;
  }

  public String getCollapsedIcon() {
    return collapsedIcon;
  }

  public String getExpandedIcon() {
    return expandedIcon;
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
  
  public void setUseChildIcons(boolean useChildIcons) {
    this.useChildIcons = useChildIcons;
  }
  
  public void setCollapsedIcon(String collapsedIcon) {
    this.collapsedIcon = collapsedIcon;
  }
  
  public void setExpandedIcon(String expandedIcon) {
    this.expandedIcon = expandedIcon;
  }
  
  @Override
  public void close(){
    super.close();
    for(Renderable child : children){
      child.close();
    }
  }
}
