/*
 * Adapts a SystemTreeContext hierarchy to Swing's TreeNode interface so a JTree can show it.
 * Children are captured once, at construction, from the context's children, and each child context
 * supplies its own node through getTreeNode. The parent, by contrast, is looked up from the
 * context on every call. getPath follows those parent links up to the root to build a TreePath.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.component.systemtree.context.SystemTreeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SystemTreeNode implements TreeNode
{
  private final SystemTreeContext systemTreeContext;
  /**
   * getChildren returns this same list, so callers that change it change what the tree shows.
   */
  private final List<SystemTreeNode> children = new LinkedList<SystemTreeNode>();   

  public SystemTreeNode(SystemTreeContext systemTreeContext)
  {
    this.systemTreeContext = systemTreeContext;
    
    for (Context con : (java.util.List<Context>) systemTreeContext.getChildren())
    {
      children.add(((SystemTreeContext) con).getTreeNode());
    }
  }

  @Override
  public int getChildCount()
  {
    return children.size();
  }

  @Override
  public boolean getAllowsChildren()
  {
    // Dynamic contexts always allow children, even while the list is empty; static ones allow them
    // only while the list is non-empty.
    return systemTreeContext.isDynamic() ? true : children.size() > 0;
  }

  @Override
  public boolean isLeaf()
  {
    if (getChildCount() == 0)
      return true;

    return false;
  }

  @Override
  public Enumeration children()
  {
    return Collections.enumeration(children);
  }

  @Override
  public TreeNode getParent()
  {
    Context parent = systemTreeContext.getParent();
    return parent != null ? ((SystemTreeContext) parent).getTreeNode() : null;
  }

  @Override
  public TreeNode getChildAt(int childIndex)
  {
    return children.get(childIndex);
  }

  @Override
  public int getIndex(TreeNode node)
  {
    return children.indexOf(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString()
  {
    // Uses the description as the label, and falls back to the name when the description is null.
    return systemTreeContext.getDescription() != null ? systemTreeContext.getDescription() : systemTreeContext.getName();
  }
      
  public SystemTreeContext getSystemTreeContext()
  {
    return systemTreeContext;
  }
  
  public List<SystemTreeNode> getChildren()
  {
    return children;
  }
  
  public TreePath getPath()
  {
    List list = new ArrayList();
    
    TreeNode node = this;
    
    // Collects this node and then each ancestor until getParent yields null, then reverses the
    // list so it runs root first; a node two levels below the root yields [root, parent, this].
    while (node != null)
    {
      list.add(node);
      node = node.getParent();
    }
    
    Collections.reverse(list);
    
    return new TreePath(list.toArray());
      
  }
}
