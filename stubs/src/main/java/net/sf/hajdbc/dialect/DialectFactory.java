// Stands in for HA-JDBC's DialectFactory: creates the dialect of a cluster.
package net.sf.hajdbc.dialect;

public interface DialectFactory
{
  String getId();
  
  Dialect createDialect();
}
