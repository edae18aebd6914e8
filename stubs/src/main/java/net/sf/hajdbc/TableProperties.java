// Stands in for HA-JDBC's TableProperties: a table's name, columns and primary key, read from JDBC metadata.
package net.sf.hajdbc;

import java.util.List;

public class TableProperties
{
  private final QualifiedName name;
  private final List<String> columns;
  private final List<String> primaryKey;
  
  public TableProperties(QualifiedName name, List<String> columns, List<String> primaryKey)
  {
    this.name = name;
    this.columns = columns;
    this.primaryKey = primaryKey;
  }
  
  public QualifiedName getName()
  {
    return name;
  }
  
  public List<String> getColumns()
  {
    return columns;
  }
  
  public List<String> getPrimaryKey()
  {
    return primaryKey;
  }
  
  @Override
  public String toString()
  {
    return name.toString();
  }
}
