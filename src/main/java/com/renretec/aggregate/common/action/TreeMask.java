/*
 * Masks resources by a single context type, and equality and hashing use that type alone, so two
 * masks with the same type can stand in for each other in sets and maps.
 */
package com.renretec.aggregate.common.action;

/**
 * Accepts the system tree contexts of one context type; the mask text is that type.
 */
public class TreeMask implements ResourceMask
{
  private final String contextType;
  
  public TreeMask(String contextType)
  {
    // Rejecting null here keeps hashCode and equals from failing later.
    if (contextType == null)
    {
      throw new NullPointerException();
    }
    this.contextType = contextType;
  }
  
  public String getContextType()
  {
    return contextType;
  }
  
  @Override
  public int hashCode()
  {
    return contextType.hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof TreeMask && ((TreeMask) obj).contextType.equals(contextType);
  }
  
  @Override
  public String toString()
  {
    return contextType;
  }
}
