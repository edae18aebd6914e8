/*
 * Holds a target reference, the expression whose result is written to it, and an optional ID.
 * clone() replaces the copy's reference and expression with their own clone() results, so editing
 * the copy's parts goes through separate objects. hashCode() mixes only the two parts that
 * equals() compares, which keeps the hash contract.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Writes the result of an expression to a target reference, e.g. target "form/label1:text" and
 * expression "{.:status$connectionStatus} == 1". Two bindings are equal when their targets and
 * expressions are; the ID (unique in a widget) is not compared.
 */
public class Binding implements Cloneable
{
  /**
   * Null until setId() is called.
   */
  private Long id;
  private Reference reference;
  private Expression expression;
  
  public Binding(Reference reference, Expression expression)
  {
    this.reference = reference;
    this.expression = expression;
  }
  
  /**
   * Parses the target as a reference image; the expression is parsed when evaluated.
   */
  public Binding(String reference, String expression)
  {
    this(new Reference(reference), new Expression(expression));
  }
  
  public Long getId()
  {
    return id;
  }
  
  public void setId(Long id)
  {
    this.id = id;
  }
  
  public Reference getReference()
  {
    return reference;
  }
  
  /**
   * The target, as getReference().
   */
  public Reference getTarget()
  {
    return reference;
  }
  
  public Expression getExpression()
  {
    return expression;
  }
  
  @Override
  public Binding clone()
  {
    try
    {
      Binding clone = (Binding) super.clone();
      // Without these lines, super.clone() would leave the copy pointing at the very same
      // reference and expression objects, because it copies fields shallowly.
      clone.reference = reference != null ? reference.clone() : null;
      clone.expression = expression != null ? expression.clone() : null;
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // Cannot be reached in practice, because the class implements Cloneable.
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
    if (!(obj instanceof Binding))
    {
      return false;
    }
    Binding other = (Binding) obj;
    return (reference == null ? other.reference == null : reference.equals(other.reference)) && (expression == null ? other.expression == null : expression.equals(other.expression));
  }
  
  @Override
  public int hashCode()
  {
    // Null parts count as 0, e.g. a binding with both parts null hashes to 0, matching equals()
    // treating two nulls as equal.
    return (reference != null ? reference.hashCode() : 0) * 31 + (expression != null ? expression.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    // Nulls print as "null" instead of failing, so a half-built binding can still be logged.
    return (reference != null ? reference.getImage() : "null") + " = " + (expression != null ? expression.getText() : "null");
  }
}
