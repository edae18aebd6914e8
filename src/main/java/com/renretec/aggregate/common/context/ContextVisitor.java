/*
 * Callback for walking a context subtree: visit runs once per context, and the defaults visit
 * every context with parents before children.
 */
package com.renretec.aggregate.common.context;

/**
 * Called for every context of a subtree walked by Context.accept.
 */
public interface ContextVisitor
{
  void visit(Context context) throws ContextException;
  
  /**
   * False skips the given context and its subtree.
   */
  default boolean shouldVisit(Context context)
  {
    return true;
  }
  
  /**
   * True when the subtree is walked children first.
   */
  default boolean isChildrenFirst()
  {
    return false;
  }
}
