// Stands in for HA-JDBC's SynchronizationContext: the source and target databases of a synchronization and one
// connection to each, opened on first use and closed at the end.
package net.sf.hajdbc.sync;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.util.Resources;

public class SynchronizationContext<Z, D extends Database<Z>>
{
  private final D sourceDatabase;
  private final D targetDatabase;
  private final String user;
  private final String password;
  private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
  
  public SynchronizationContext(D sourceDatabase, D targetDatabase, String user, String password)
  {
    this.sourceDatabase = sourceDatabase;
    this.targetDatabase = targetDatabase;
    this.user = user;
    this.password = password;
  }
  
  public D getSourceDatabase()
  {
    return sourceDatabase;
  }
  
  public D getTargetDatabase()
  {
    return targetDatabase;
  }
  
  public synchronized Connection getConnection(D database) throws SQLException
  {
    Connection connection = connections.get(database.getId());
    
    if (connection == null)
    {
      connection = database.connect(user, password);
      connections.put(database.getId(), connection);
    }
    
    return connection;
  }
  
  public synchronized void close()
  {
    for (Connection connection : connections.values())
    {
      Resources.close(connection);
    }
    connections.clear();
  }
}
