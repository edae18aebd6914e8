package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;

import java.util.HashSet;
import java.util.LinkedList;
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
  
  /**
   * Creates the nodes first and completes them afterwards, so that all children appear before any
   * of them is filled in. Filtering is as in the other createChildNodes; children that are not
   * contexts are kept as they are.
   */
  public static void createChildNodes(List<?> children, NodeFactory nodeFactory, NodeAdder nodeAdder, boolean addGroupNode, boolean skipNullGroup, boolean allowDuplicateNames)
  {
    List<Object> created = new LinkedList<Object>();
    if (addGroupNode)
    {
      created.add(nodeFactory.createNode("*"));
    }
    Set<String> namesAdded = new HashSet<String>();
    for (Object child : children)
    {
      if (child instanceof Context)
      {
        Context c = (Context) child;
        if ((c.getGroup() == null) && (skipNullGroup))
        {
          continue;
        }
        if (namesAdded.contains(c.getName()) && allowDuplicateNames == false)
        {
          continue;
        }
        namesAdded.add(c.getName());
      }
      created.add(nodeFactory.createNode(child));
    }
    for (Object node : created)
    {
      if (node != null)
      {
        nodeAdder.addNode(node);
      }
    }
  }
  
  public static interface NodeCreator
  {
    public void createNode(Object child);
  }
  
  /**
   * Creates and places the node of a child, returning it.
   */
  public static interface NodeFactory
  {
    public Object createNode(Object child);
  }
  
  /**
   * Completes a node made by a NodeFactory.
   */
  public static interface NodeAdder
  {
    public void addNode(Object node);
  }
}
