/*
 * Holds an action's identifier text as a non-null value. Equality and hash follow the text, and
 * toString returns the bare text, so the identifier can be sent as a string and rebuilt.
 */
package com.renretec.aggregate.common.action;

/**
 * Names one running action within its action manager; equal when the text is equal.
 */
public class ActionIdentifier
{
  private final String id;
  
  public ActionIdentifier(String id)
  {
    // Rejecting null here lets hashCode, equals and toString use id without checks.
    if (id == null)
    {
      throw new NullPointerException();
    }
    this.id = id;
  }
  
  @Override
  public int hashCode()
  {
    return id.hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    return id.equals(((ActionIdentifier) obj).id);
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
