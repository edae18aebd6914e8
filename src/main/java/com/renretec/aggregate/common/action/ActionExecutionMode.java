/*
 * Wraps an integer mode code as a value object: two modes are equal exactly when their codes
 * match, and the code itself is the hash, so modes work as map keys.
 */
package com.renretec.aggregate.common.action;

/**
 * The way an action is run (interactively, by an alert, by the scheduler, ...), told by its code.
 */
public class ActionExecutionMode
{
  private final int code;
  
  public ActionExecutionMode(int code)
  {
    this.code = code;
  }
  
  public int getCode()
  {
    return code;
  }
  
  @Override
  public int hashCode()
  {
    return code;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof ActionExecutionMode && ((ActionExecutionMode) obj).code == code;
  }
  
  @Override
  public String toString()
  {
    return "ActionExecutionMode(" + code + ")";
  }
}
