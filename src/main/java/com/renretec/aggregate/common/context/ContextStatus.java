/*
 * A mutable pair of a status and a comment, with a compact printed form.
 */
package com.renretec.aggregate.common.context;

/**
 * The status of a context, a number whose meaning the context type defines, with a comment.
 */
public class ContextStatus
{
  /**
   * Zero after the no-argument constructor, and the comment is then null.
   */
  private int status;
  private String comment;
  
  public ContextStatus()
  {
  }
  
  public ContextStatus(int status, String comment)
  {
    this.status = status;
    this.comment = comment;
  }
  
  public int getStatus()
  {
    return status;
  }
  
  public void setStatus(int status)
  {
    this.status = status;
  }
  
  public String getComment()
  {
    return comment;
  }
  
  public void setComment(String comment)
  {
    this.comment = comment;
  }
  
  @Override
  public String toString()
  {
    // Status 3 with comment "busy" prints "3 (busy)"; with a null comment it prints "3"; an empty
    // comment still prints "3 ()".
    return status + (comment != null ? " (" + comment + ")" : "");
  }
}
