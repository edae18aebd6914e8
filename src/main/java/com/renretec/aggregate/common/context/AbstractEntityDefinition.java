/*
 * Holds the descriptive properties shared by variable, function and event definitions (name,
 * description, help, group, icon, ordering index, hidden flag) as plain mutable fields with
 * getters and setters. Identity rests on the name alone: equals requires the same runtime class
 * and names that Util.equals accepts as equal, and hashCode hashes the same name. Two definitions
 * that differ only in description or index therefore count as one in hash-based collections.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.util.Util;

/**
 * Fields common to the definitions of variables, functions and events.
 */
public abstract class AbstractEntityDefinition implements EntityDefinition, EntityGroupMember, Cloneable
{
  private String name;
  private String description;
  private String help;
  private String helpId;
  private String group;
  private String iconId;
  private Integer index;
  private boolean hidden;
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getHelp()
  {
    return help;
  }
  
  public void setHelp(String help)
  {
    this.help = help;
  }
  
  public String getHelpId()
  {
    return helpId;
  }
  
  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  public void setGroup(String group)
  {
    this.group = group;
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  public void setIconId(String iconId)
  {
    this.iconId = iconId;
  }
  
  public Integer getIndex()
  {
    return index;
  }
  
  public void setIndex(Integer index)
  {
    this.index = index;
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }
  
  /**
   * The description when there is one, otherwise the name.
   */
  @Override
  public String toString()
  {
    return description != null ? description : name;
  }
  
  public String toDetailedString()
  {
    // For example, description "Temperature" with name "temp" gives "Temperature (temp)"; without
    // a description only the name is returned, which may itself be null.
    return description != null ? description + " (" + name + ")" : name;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Comparing exact classes rather than using instanceof keeps equals symmetric, so definitions
    // of different subclasses never match even when they share a name.
    if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }
    return Util.equals(name, ((AbstractEntityDefinition) obj).name);
  }
  
  @Override
  public int hashCode()
  {
    // Uses only the name, consistent with equals; a null name hashes to 0.
    return name != null ? name.hashCode() : 0;
  }
  
  @Override
  protected Object clone()
  {
    try
    {
      // The shallow copy shares nothing that can change, since every field is a String, an Integer
      // or a primitive.
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // The class implements Cloneable, so this path is not expected; wrapping it spares callers a
      // checked exception.
      throw new IllegalStateException(ex);
    }
  }
}
