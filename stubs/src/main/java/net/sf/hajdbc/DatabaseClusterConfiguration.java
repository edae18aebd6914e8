// Stands in for HA-JDBC's DatabaseClusterConfiguration: the databases of a cluster, by id.
package net.sf.hajdbc;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

import net.sf.hajdbc.dialect.DialectFactory;

public interface DatabaseClusterConfiguration<Z, D extends Database<Z>>
{
  Map<String, D> getDatabaseMap();
  
  /**
   * A new database of the kind this configuration holds; not yet added.
   */
  D createDatabase(String id);
  
  ThreadFactory getThreadFactory();
  
  DialectFactory getDialectFactory();
}
