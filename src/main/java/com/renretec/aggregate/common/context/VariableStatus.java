/*
 * Holds a fixed status string and an optional comment. Equality compares both, and toString adds
 * the comment in parentheses only when it is present.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.util.Util;

/**
 * The state of one variable's value (for example synchronized or failed), shown to users with a
 * comment.
 */
public class VariableStatus
{
  private final String status;
  private final String comment;
  
  public VariableStatus(String status, String comment)
  {
    this.status = status;
    this.comment = comment;
  }
  
  public String getStatus()
  {
    return status;
  }
  
  public String getComment()
  {
    return comment;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof VariableStatus))
    {
      return false;
    }
    VariableStatus other = (VariableStatus) obj;
    return Util.equals(status, other.status) && Util.equals(comment, other.comment);
  }
  
  @Override
  public int hashCode()
  {
    // Uses the status alone; equal objects share a status, so equal objects also share a hash.
    return status != null ? status.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    // For example, ("ok", null) prints ok and ("failed", "timeout") prints failed (timeout).
    return status + (comment != null ? " (" + comment + ")" : "");
  }
}
