/*
 * SimpleNode implements it; SqlParser calls jjtOpen on creating a node, then jjtClose,
 * jjtSetParent and jjtAddChild at the parent's child count when attaching it.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * A node of the parse tree: its parent, its children in source order, and its kind id (one of
 * SqlParserTreeConstants).
 */
public interface Node
{
  public void jjtOpen();
  
  public void jjtClose();
  
  public void jjtSetParent(Node n);
  
  public Node jjtGetParent();
  
  /**
   * Puts the node at position i among the children, growing the child list as needed.
   */
  public void jjtAddChild(Node n, int i);
  
  public Node jjtGetChild(int i);
  
  public int jjtGetNumChildren();
  
  public int getId();
}
