/*
 * Static helpers that turn a flat collection of entities into a tree of EntityGroupInfo nodes by
 * splitting each entity's group string, and that convert group references through ContextUtils.
 * The group is taken from EntityGroupMember or EntityDefinition when the entity implements one.
 * Otherwise it comes by reflection from a public getGroup method, or from the user object reached
 * through getEntityObject, followed recursively.
 */
package com.renretec.aggregate.common.context;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds trees of entity groups. A group is written as its parts joined by "|", each part a level
 * of the tree; an entity without a group stays at the root. In lists of entity names, a group is
 * written as its name behind a "#".
 */
public class EntityGroupHelper
{
  /**
   * How a group is written where entity names are expected.
   */
  public static String createGroupName(String group)
  {
    return ContextUtils.groupReference(group);
  }
  
  /**
   * The group a reference written by createGroupName stands for, or null for an entity name.
   */
  public static String getGroupName(String reference)
  {
    return ContextUtils.groupNameOf(reference);
  }
  
  /**
   * Sorts the entities into a tree following their groups. Entities and subgroups keep the order
   * of the collection unless sorting by name is asked for.
   */
  public static <T> EntityGroupInfo<T> buildGroupTree(Collection<T> entities, boolean sortEntities, boolean sortGroups)
  {
    // The root node has a null name and no parent; entities without a group end up here.
    EntityGroupInfo<T> root = new EntityGroupInfo<T>(null, null);
    
    for (T entity : entities)
    {
      String group = getGroup(entity);
      
      EntityGroupInfo<T> target = root;
      
      if (group != null && group.length() > 0)
      {
        // The separator is escaped because split takes a regular expression. Group "a|b" yields
        // "a" then "b", giving root, then a, then b; split drops trailing separators.
        for (String part : group.split("\\" + ContextUtils.CONTEXT_GROUP_SEPARATOR))
        {
          // An existing subgroup returned by getSubgroup is reused, so entities with the same
          // group path share nodes.
          EntityGroupInfo<T> sub = target.getSubgroup(part);
          if (sub == null)
          {
            sub = new EntityGroupInfo<T>(part, target);
            target.getSubgroups().add(sub);
          }
          target = sub;
        }
      }
      
      // The entity goes into the deepest node of its path, or into the root when its group is null
      // or empty.
      target.getEntities().add(entity);
    }
    
    if (sortEntities || sortGroups)
    {
      sort(root, sortEntities, sortGroups);
    }
    
    return root;
  }
  
  private static <T> void sort(EntityGroupInfo<T> group, boolean sortEntities, boolean sortGroups)
  {
    if (sortEntities)
    {
      Collections.sort(group.getEntities(), new Comparator<T>()
      {
        public int compare(T o1, T o2)
        {
          // Compared by toString ignoring case, with a null entity read as "null".
          // Collections.sort is stable, so ties keep the collection's order.
          return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
        }
      });
    }
    
    if (sortGroups)
    {
      Collections.sort(group.getSubgroups(), new Comparator<EntityGroupInfo<T>>()
      {
        public int compare(EntityGroupInfo<T> g1, EntityGroupInfo<T> g2)
        {
          // Subgroups are compared by name ignoring case; the root's null name would read as
          // "null".
          return String.valueOf(g1.getName()).compareToIgnoreCase(String.valueOf(g2.getName()));
        }
      });
    }
    
    // Recurses so every level is sorted the same way.
    for (EntityGroupInfo<T> sub : group.getSubgroups())
    {
      sort(sub, sortEntities, sortGroups);
    }
  }
  
  /**
   * The group of an entity: its own, or that of the definition it shows.
   */
  private static String getGroup(Object entity)
  {
    if (entity == null)
    {
      return null;
    }
    
    if (entity instanceof EntityGroupMember)
    {
      return ((EntityGroupMember) entity).getGroup();
    }
    
    if (entity instanceof EntityDefinition)
    {
      return ((EntityDefinition) entity).getGroup();
    }
    
    // Only a String result counts; any other type, or a missing method, falls through to the
    // user-object path.
    Object group = call(entity, "getGroup");
    if (group instanceof String)
    {
      return (String) group;
    }
    
    Object shown = call(entity, "getEntityObject");
    if (shown != null)
    {
      Object userObject = call(shown, "getUserObject");
      // Skipping an entity that is its own user object prevents endless recursion on that simple
      // loop.
      if (userObject != null && userObject != entity)
      {
        return getGroup(userObject);
      }
    }
    
    return null;
  }
  
  private static Object call(Object target, String methodName)
  {
    try
    {
      Method method = target.getClass().getMethod(methodName);
      // Any exception, including a missing method or a failure in setAccessible, makes the result
      // null rather than propagating.
      method.setAccessible(true);
      return method.invoke(target);
    }
    catch (Exception ex)
    {
      return null;
    }
  }
}
