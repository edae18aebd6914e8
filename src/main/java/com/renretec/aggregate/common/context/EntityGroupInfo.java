/*
 * Holds one node of a tree of entity groups, with its display text and icon id. A tree is built by
 * creating each child with its parent and then adding it to the parent's live subgroup list.
 * Entities are added straight to the live entity list. Lookup by name searches only the direct
 * subgroups.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a tree of entity groups: the entities directly in it and its subgroups.
 */
public class EntityGroupInfo<T>
{
  private final String name;
  /**
   * Fixed at construction; adding a group to some subgroups list does not change it.
   */
  private final EntityGroupInfo<T> parent;
  private String description;
  private String iconId;
  
  private final List<T> entities = new ArrayList<T>();
  private final List<EntityGroupInfo<T>> subgroups = new ArrayList<EntityGroupInfo<T>>();
  
  public EntityGroupInfo(String name, EntityGroupInfo<T> parent)
  {
    this.name = name;
    this.parent = parent;
    // Description starts as the name, so the group shows its name until another description is
    // set.
    this.description = name;
  }
  
  public String getName()
  {
    return name;
  }
  
  public EntityGroupInfo<T> getParent()
  {
    return parent;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  public void setIconId(String iconId)
  {
    this.iconId = iconId;
  }
  
  public List<T> getEntities()
  {
    return entities;
  }
  
  public List<EntityGroupInfo<T>> getSubgroups()
  {
    return subgroups;
  }
  
  public EntityGroupInfo<T> getSubgroup(String subgroupName)
  {
    // Returns the first subgroup with an equal name, or null if there is none.
    for (EntityGroupInfo<T> group : subgroups)
    {
      if (group.getName().equals(subgroupName))
      {
        return group;
      }
    }
    return null;
  }
  
  @Override
  public String toString()
  {
    return description != null ? description : name;
  }
}
