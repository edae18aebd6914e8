/*
 * Wraps a non-null string so command ids compare by value; ServerAction.send builds them as the
 * command type, an underscore and a counter when a command arrives without one.
 */
package com.renretec.aggregate.common.action;

/**
 * Names a command sent by an action, so its response (or an answer supplied in advance) can be matched to it.
 */
public class RequestIdentifier
{
  private final String id;
  
  public RequestIdentifier(String id)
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
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    return id.equals(((RequestIdentifier) obj).id);
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
