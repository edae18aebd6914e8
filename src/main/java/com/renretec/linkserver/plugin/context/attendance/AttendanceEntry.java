/*
 * A plain bean adding a category and a comment to the day rules it inherits. Both fields start
 * null and the setters store what they are given.
 */
package com.renretec.linkserver.plugin.context.attendance;

/**
 * An attendance exception of one cardholder: day rules for a period, with the category of the
 * absence or change (one of the attendance categories) and a comment.
 */
public class AttendanceEntry extends ShiftException {

  private Integer category;
  private String comment;

  public Integer getCategory() {
    return category;
  }

  public void setCategory(Integer category) {
    this.category = category;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
