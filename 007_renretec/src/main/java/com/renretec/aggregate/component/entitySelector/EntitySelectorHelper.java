package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntitySelectorHelper
{
  
  
  /**
   * The optional "*" node always comes first. Only the first child with a given name is kept
   * unless duplicates are allowed, and children with no group are dropped when skipNullGroup is
   * set.
   */
  public static void createChildNodes(List<Context> children, NodeCreator nodeCreator, boolean addGroupNode, boolean skipNullGroup, boolean allowDuplicateNames)
  {
    if (addGroupNode)
    {
      nodeCreator.createNode("*");
    }
    Set<String> namesAdded = new HashSet<String>();
    for (Context c : children)
    {
      if ((c.getGroup() == null) && (skipNullGroup))
      {
        continue;
      }
      if (namesAdded.contains(c.getName()) && allowDuplicateNames == false)
      {
        continue;
      }
      namesAdded.add(c.getName());
      nodeCreator.createNode(c);
    }
  }
  
  public static interface NodeCreator
  {
    public void createNode(Object child);
  }
}
