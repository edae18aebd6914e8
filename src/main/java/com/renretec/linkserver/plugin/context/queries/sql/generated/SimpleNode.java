/*
 * Stores the tree links, the kind id and the token that SqlParser's open assigns. jjtOpen and
 * jjtClose do nothing, so attaching a node only sets its parent and its slot in the child array.
 * That array is created on the first jjtAddChild and resized to exactly the needed length, so a
 * childless node holds null.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Base of the parse tree nodes. Besides the tree links each node keeps the first token of the text
 * it was parsed from, so callers can find that text in the query by its line and column.
 */
public class SimpleNode implements Node
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected SqlParser parser;
  protected Token token;
  
  public SimpleNode(int i)
  {
    id = i;
  }
  
  public SimpleNode(SqlParser p, int i)
  {
    this(i);
    parser = p;
  }
  
  public void jjtOpen()
  {
  }
  
  public void jjtClose()
  {
  }
  
  public void jjtSetParent(Node n)
  {
    parent = n;
  }
  
  public Node jjtGetParent()
  {
    return parent;
  }
  
  public void jjtAddChild(Node n, int i)
  {
    // An index past the end leaves null slots that jjtGetNumChildren still counts and dump skips;
    // SqlParser always adds at the current count, so its nodes have no such slots.
    if (children == null)
    {
      children = new Node[i + 1];
    }
    else if (i >= children.length)
    {
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }
  
  public Node jjtGetChild(int i)
  {
    // Throws NullPointerException on a node without children, since the array is still null.
    return children[i];
  }
  
  public int jjtGetNumChildren()
  {
    return (children == null) ? 0 : children.length;
  }
  
  public int getId()
  {
    return id;
  }
  
  public Token getToken()
  {
    return token;
  }
  
  public void setToken(Token token)
  {
    this.token = token;
  }
  
  @Override
  public String toString()
  {
    return SqlParserTreeConstants.jjtNodeName[id];
  }
  
  public String toString(String prefix)
  {
    return prefix + toString();
  }
  
  /**
   * Prints the subtree, one node a line, indented by depth; for debugging.
   */
  public void dump(String prefix)
  {
    System.out.println(toString(prefix) + (token != null ? " [" + token.image + "]" : ""));
    for (int i = 0; i < jjtGetNumChildren(); ++i)
    {
      SimpleNode n = (SimpleNode) children[i];
      if (n != null)
      {
        n.dump(prefix + " ");
      }
    }
  }
}
