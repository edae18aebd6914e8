/*
 * Base tree node for the entity selector. It builds a Reference lazily through the subclass's
 * createReference and caches it, and it holds a default context that subclasses use when naming
 * contexts. getContextTypeParameter combines the cached reference with the subclass's
 * getNodeContext.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Reference;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The basic element of tree-based context selector.
 */

public abstract class AbstractEntityNode extends DefaultMutableTreeNode
{
  private Reference reference = null;
  private Context defaultContext;
  
  public AbstractEntityNode(Object userObject, boolean allowsChildren, Context defaultContext)
  {
    super(userObject, allowsChildren);
    this.defaultContext = defaultContext;
  }

  /**
   * Builds the reference on the first call only. Later calls return the same cached object,
   * including calls made after setDefaultContext.
   */
  public Reference getReference()
  {
    if (reference == null)
    {
      reference = createReference();
    }
    return reference;
  }
  
  public abstract Reference createReference();
  
  public Context getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  /**
   * Returns null when the reference's context is a mask. Otherwise it returns the node context's
   * type, which may itself be null.
   */
  public String getContextTypeParameter()
  {
    Reference ref = getReference();
    if (ContextUtils.isMask(ref.getContext()))
    {
      return null;
    }
    Context ctx = getNodeContext();
    if (ctx.getType() != null)
    {
      return ctx.getType();
    }
    return null;
  }

  public abstract Context getNodeContext();
  
  public abstract String getContextName();
}
