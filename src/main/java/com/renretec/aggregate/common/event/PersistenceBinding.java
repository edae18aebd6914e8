/*
 * Immutable definition of one key column: a name, a type, an optional index name and expression
 * text. The expression is parsed on its first request and cached. Equality compares all four
 * strings, while the hash uses only the name.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;

/**
 * Stores the result of an expression over event data in a key column of the event storage, so
 * events can be searched by it. An index, when named, is built on that column.
 */
public class PersistenceBinding
{
  private final String name;
  private final String type;
  private final String index;
  private final String expression;
  
  /**
   * Null until the first getCompiledExpression call, and it stays null while expression is null.
   */
  private Expression compiledExpression;
  
  public PersistenceBinding(String name, String type, String index, String expression)
  {
    this.name = name;
    this.type = type;
    this.index = index;
    this.expression = expression;
  }
  
  public String getName()
  {
    return name;
  }
  
  /**
   * The column type, as a storage type name (for example "string" or "int").
   */
  public String getType()
  {
    return type;
  }
  
  public String getIndex()
  {
    return index;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  /**
   * Synchronized, so concurrent first calls build and store only one Expression; a null expression
   * returns null on every call.
   */
  public synchronized Expression getCompiledExpression()
  {
    if (compiledExpression == null && expression != null)
    {
      compiledExpression = new Expression(expression);
    }
    return compiledExpression;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof PersistenceBinding))
    {
      return false;
    }
    PersistenceBinding other = (PersistenceBinding) obj;
    return Util.equals(name, other.name) && Util.equals(type, other.type) && Util.equals(index, other.index) && Util.equals(expression, other.expression);
  }
  
  @Override
  public int hashCode()
  {
    // Equal bindings have equal names and so equal hashes; bindings that differ only in type,
    // index or expression share a hash.
    return name != null ? name.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return name + " = " + expression;
  }
}
