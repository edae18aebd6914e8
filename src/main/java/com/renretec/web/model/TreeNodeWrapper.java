/*
 * Wraps a TreeNode as a node of the entity selector tree and loads its children lazily. Every
 * structural query or change first calls setupChildren. When the wrapped object is a LazyTreeNode
 * whose children are not loaded yet, that call loads them before the inherited method runs. The
 * wrapper also builds a Reference and a Context from the context name, which is the String that
 * the wrapped TreeNode holds.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.component.entityselector.AbstractEntityNode;
import com.renretec.linkserver.web.TreeProducer;

import java.util.Enumeration;

import javax.swing.tree.MutableTreeNode;

public class TreeNodeWrapper extends AbstractEntityNode
{

/**
 * Only the first constructor sets this; the others leave it null for getNodeContext.
 */
private CallerController caller;

public TreeNodeWrapper(Context defaultContext, CallerController caller)
{
  super(null, true, defaultContext);
  
  this.caller = caller;
}

public TreeNodeWrapper(Object userObject, Context defaultContext)
{
  super(userObject, true, defaultContext);
}

public TreeNodeWrapper(Object userObject, boolean allowsChildren, Context defaultContext)
{
  super(userObject, allowsChildren, defaultContext);
}

@Override
@SuppressWarnings("unchecked")
public Enumeration children()
{
  // As in every override below, the children are loaded first so the inherited answer reflects
  // them.
  setupChildren();
  return super.children();
}

@Override
public boolean getAllowsChildren()
{
  setupChildren();
  return super.getAllowsChildren();
}

@Override
public javax.swing.tree.TreeNode getChildAt(int childIndex)
{
  setupChildren();
  return super.getChildAt(childIndex);
}

@Override
public int getChildCount()
{
  setupChildren();
  return super.getChildCount();
}

@Override
public int getIndex(javax.swing.tree.TreeNode node)
{
  setupChildren();
  return super.getIndex(node);
}

@Override
public boolean isLeaf()
{
  setupChildren();
  return super.isLeaf();
}

@Override
public void insert(MutableTreeNode child, int index)
{
  setupChildren();
  super.insert(child, index);
}

@Override
public void remove(MutableTreeNode node)
{
  setupChildren();
  super.remove(node);
}

@Override
public void remove(int index)
{
  setupChildren();
  super.remove(index);
}

/**
 * Synchronized on the wrapper, so concurrent callers run the loaded check and the load one at a
 * time.
 */
private synchronized void setupChildren()
{
  Object userObject = getUserObject();
  
  if (!(userObject instanceof LazyTreeNode))
  {
    return;
  }
  
  LazyTreeNode lazyTreeNode = (LazyTreeNode) userObject;
  
  if (!lazyTreeNode.isChildrenLoaded())
  {
    lazyTreeNode.loadChildren();
  }
}

public Reference createReference()
{
  // Entity nodes of the tree hold a whole reference image
  if (TreeProducer.isEntityPath(getContextName()))
    return new Reference(getContextName());
  
  Reference ref = new Reference();
  
  ref.setContext(getContextName());
  
  return ref;
}

public Context getNodeContext()
{
  return TreeProducer.getContextByNode((TreeNode) getUserObject(), caller);
}

public String getContextName()
{
  // The wrapped TreeNode's user object must be a String here, or the cast throws
  // ClassCastException.
  Object uo = ((TreeNode) getUserObject()).getUserObject();
  return (String) uo;
}

public boolean isSelected()
{
  return ((TreeNode)getUserObject()).isSelected();
}

}
