/*
 * Wraps one child renderable of a Groups container with an expanded or collapsed state, and works
 * out which icon to show for that state. An icon set on the group wins. Without one, a group with
 * no owning Groups shows none; otherwise the owner decides between the child's own icon and the
 * owner's shared expanded or collapsed icon.
 */
package com.renretec.web.model;

public class Group {

  private Groups groups;
  private boolean expanded = false;

  private String expandedIcon;
  private String collapsedIcon;
  
  private Renderable renderable;

  public Group() {
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public void setExpandedIcon(String expandedIcon) {
    this.expandedIcon = expandedIcon;
  }

  public void setCollapsedIcon(String collapsedIcon) {
    this.collapsedIcon = collapsedIcon;
  }

  public void setRenderable(Renderable renderable) {
    this.renderable = renderable;
  }

  public void setGroups(Groups groups) {
    this.groups = groups;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public String getExpandedIcon() {
    if (expandedIcon != null) {
      return expandedIcon;
    }
    if (groups == null) {
      return null;
    }
    if (groups.isUseChildIcons()) {
      return renderable.getIcon();
    }
    return groups.getExpandedIcon();
  }

  public String getCollapsedIcon() {
    if (collapsedIcon != null) {
      return collapsedIcon;
    }
    if (groups == null) {
      return null;
    }
    if (groups.isUseChildIcons()) {
      return renderable.getIcon();
    }
    return groups.getCollapsedIcon();
  }
  
  /**
   * Picks between the two icon chains by the current state, which starts collapsed.
   */
  public String getIcon() {
    if (expanded) {
      return getExpandedIcon();
    }
    return getCollapsedIcon();
  }

  public Renderable getRenderable() {
    return renderable;
  }

  public Groups getGroups() {
    return groups;
  }

}
