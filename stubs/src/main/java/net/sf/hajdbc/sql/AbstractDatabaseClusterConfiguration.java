// Stands in for HA-JDBC's AbstractDatabaseClusterConfiguration: the databases of a cluster and its settings.
package net.sf.hajdbc.sql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseClusterConfiguration;
import net.sf.hajdbc.dialect.DialectFactory;

public abstract class AbstractDatabaseClusterConfiguration<Z, D extends Database<Z>> implements DatabaseClusterConfiguration<Z, D>
{
  private final Map<String, D> databases = Collections.synchronizedMap(new LinkedHashMap<String, D>());
  private ThreadFactory threadFactory = Executors.defaultThreadFactory();
  private DialectFactory dialectFactory;
  
  public Map<String, D> getDatabaseMap()
  {
    return databases;
  }
  
  public ThreadFactory getThreadFactory()
  {
    return threadFactory;
  }
  
  public void setThreadFactory(ThreadFactory threadFactory)
  {
    this.threadFactory = threadFactory;
  }
  
  public DialectFactory getDialectFactory()
  {
    return dialectFactory;
  }
  
  public void setDialectFactory(DialectFactory dialectFactory)
  {
    this.dialectFactory = dialectFactory;
  }
}
