// Stands in for HA-JDBC's QualifiedName: a table name with its schema.
package net.sf.hajdbc;

public class QualifiedName
{
  private final String schema;
  private final String name;
  
  public QualifiedName(String schema, String name)
  {
    this.schema = schema;
    this.name = name;
  }
  
  public String getSchema()
  {
    return schema;
  }
  
  public String getName()
  {
    return name;
  }
  
  @Override
  public String toString()
  {
    return schema != null ? schema + "." + name : name;
  }
}
