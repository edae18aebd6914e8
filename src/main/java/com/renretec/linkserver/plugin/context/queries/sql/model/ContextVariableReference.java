/*
 * A context variable referenced from SQL, used as a table. Only its constructor rejects a null
 * name; the inherited setName still accepts null.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

/**
 * A variable of the referenced contexts, read as a table.
 */
public class ContextVariableReference extends ContextEntityReference
{
  public ContextVariableReference(String name)
  {
    if (name == null)
    {
      throw new IllegalArgumentException("name is null");
    }
    setName(name);
  }
}
