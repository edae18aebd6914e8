/*
 * Describes a column taken from a context entity: a field name (absent for service columns), an
 * SQL type, an optional source FieldFormat and an index flag. The fields can still change after
 * construction.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.query.TypeMapper;

/**
 * Describes a field part of a reference to a context: its name, the SQL type of its column, the
 * field format it comes from (when known) and whether its column gets an index.
 */
public class ContextEntityFieldReference
{
  private String name;
  private TypeMapper.Type type;
  /**
   * Stays null until setFormat is called.
   */
  private FieldFormat format;
  /**
   * False unless setForceIndex(true) is called.
   */
  private boolean forceIndex;
  
  public ContextEntityFieldReference(String name)
  {
    // Only this constructor rejects a null name. The type constructor leaves name null, and
    // setName accepts null.
    if (name == null)
    {
      throw new IllegalArgumentException("name is null");
    }
    this.name = name;
  }
  
  /**
   * A service column: it has a type but no field name of its own.
   */
  public ContextEntityFieldReference(TypeMapper.Type type)
  {
    // name stays null for a service column, so callers of getName must handle null.
    this.type = type;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setType(TypeMapper.Type type)
  {
    this.type = type;
  }
  
  public String getName()
  {
    return name;
  }
  
  public TypeMapper.Type getType()
  {
    return type;
  }
  
  public FieldFormat getFormat()
  {
    return format;
  }
  
  public void setFormat(FieldFormat format)
  {
    this.format = format;
  }
  
  public boolean isForceIndex()
  {
    return forceIndex;
  }
  
  public void setForceIndex(boolean forceIndex)
  {
    this.forceIndex = forceIndex;
  }
}
