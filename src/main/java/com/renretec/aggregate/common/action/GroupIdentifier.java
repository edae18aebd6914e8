/*
 * Wraps a non-null string as a value key: equality and hash code follow the string, and toString
 * returns it unchanged.
 */
package com.renretec.aggregate.common.action;

/**
 * Actions with equal execution groups are offered as one action for several selected contexts.
 */
public class GroupIdentifier
{
  private final String id;
  
  public GroupIdentifier(String id)
  {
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
    // Comparing exact classes means a subclass instance never equals a plain GroupIdentifier, even
    // with the same id.
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    return id.equals(((GroupIdentifier) obj).id);
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
