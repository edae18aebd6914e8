/*
 * Base for plugin groups that carry a description which can be changed. Equality and hash code
 * depend on the exact class and the description only.
 */
package com.renretec.linkserver.security;

/**
 * Common part of the licence's plugin groupings: a readable description. Subclasses add the
 * plugins and the limits that apply to them.
 */
public abstract class BasePluginGroup
{
  private String description;
  
  public BasePluginGroup(String description)
  {
    this.description = description;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Comparing exact classes means groups of two different subclasses are never equal, even with
    // the same description.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    BasePluginGroup that = (BasePluginGroup) o;
    // Two groups with null descriptions are equal.
    return description != null ? description.equals(that.description) : that.description == null;
  }
  
  @Override
  public int hashCode()
  {
    // A null description hashes to 0, matching equals.
    return description != null ? description.hashCode() : 0;
  }
}
