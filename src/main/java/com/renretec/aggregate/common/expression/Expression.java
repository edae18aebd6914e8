package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * The text of an expression. It is parsed on first evaluation, and the parse tree is kept until
 * the text changes. Two expressions are equal when their texts are.
 */
public class Expression implements Cloneable
{
  private String text;
  
  private transient Node root;
  
  public Expression()
  {
    this("");
  }
  
  public Expression(String text)
  {
    this.text = text;
  }
  
  /**
   * The expression that reads the value of a reference.
   */
  public Expression(Reference reference)
  {
    this(reference.getImage(true));
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    this.text = text;
    root = null;
  }
  
  Node getRoot() throws SyntaxErrorException
  {
    Node cur = root;
    
    if (cur == null)
    {
      cur = new ExpressionParser(text).parse();
      root = cur;
    }
    
    return cur;
  }
  
  @Override
  public Expression clone()
  {
    try
    {
      return (Expression) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Expression))
    {
      return false;
    }
    String other = ((Expression) obj).text;
    return text == null ? other == null : text.equals(other);
  }
  
  @Override
  public int hashCode()
  {
    return text != null ? text.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return text;
  }
}
