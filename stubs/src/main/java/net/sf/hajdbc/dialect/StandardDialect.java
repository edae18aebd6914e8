// Stands in for HA-JDBC's StandardDialect: a database speaking standard SQL.
package net.sf.hajdbc.dialect;

public class StandardDialect implements Dialect
{
  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
