/*
 * Visitor whose visit does nothing, left for subclasses to override. The constructor flag sets the
 * walk order, and the no-argument constructor chooses parents first.
 */
package com.renretec.aggregate.common.context;

/**
 * Visits every context, parents before their children unless told otherwise.
 */
public class DefaultContextVisitor implements ContextVisitor
{
  private final boolean childrenFirst;
  
  public DefaultContextVisitor()
  {
    this(false);
  }
  
  public DefaultContextVisitor(boolean childrenFirst)
  {
    this.childrenFirst = childrenFirst;
  }
  
  public void visit(Context context) throws ContextException
  {
  }
  
  public boolean isChildrenFirst()
  {
    return childrenFirst;
  }
}
