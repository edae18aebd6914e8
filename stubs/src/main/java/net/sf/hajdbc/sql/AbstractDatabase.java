// Stands in for HA-JDBC's AbstractDatabase: a database's location, credentials, weight and connection properties.
// Changing any of them drops the connection source, so the next connection uses the new settings.
package net.sf.hajdbc.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import net.sf.hajdbc.Database;

public abstract class AbstractDatabase<Z> implements Database<Z>
{
  private final String id;
  private String location;
  private int weight = 1;
  private boolean local;
  private String user;
  private String password;
  private final Properties properties = new Properties();
  
  private Z connectionSource;
  
  protected AbstractDatabase(String id)
  {
    this.id = id;
  }
  
  public String getId()
  {
    return id;
  }
  
  public String getLocation()
  {
    return location;
  }
  
  public synchronized void setLocation(String location)
  {
    this.location = location;
    reset();
  }
  
  public int getWeight()
  {
    return weight;
  }
  
  public void setWeight(int weight)
  {
    this.weight = weight;
  }
  
  public boolean isLocal()
  {
    return local;
  }
  
  public void setLocal(boolean local)
  {
    this.local = local;
  }
  
  public String getUser()
  {
    return user;
  }
  
  public synchronized void setUser(String user)
  {
    this.user = user;
    reset();
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public synchronized void setPassword(String password)
  {
    this.password = password;
    reset();
  }
  
  public Properties getProperties()
  {
    return properties;
  }
  
  public synchronized void setProperty(String name, String value)
  {
    properties.setProperty(name, value);
    reset();
  }
  
  public Connection connect() throws SQLException
  {
    return connect(null, null);
  }
  
  /**
   * The database's own credentials win; the given ones serve when it has none.
   */
  public Connection connect(String defaultUser, String defaultPassword) throws SQLException
  {
    Z source;
    
    synchronized (this)
    {
      if (connectionSource == null)
      {
        connectionSource = createConnectionSource();
      }
      source = connectionSource;
    }
    
    return connect(source, user != null ? user : defaultUser, user != null ? password : defaultPassword);
  }
  
  protected abstract Z createConnectionSource() throws SQLException;
  
  protected abstract Connection connect(Z source, String user, String password) throws SQLException;
  
  /**
   * Releases the connection source (a pool, for example).
   */
  public synchronized void reset()
  {
    if (connectionSource instanceof AutoCloseable)
    {
      try
      {
        ((AutoCloseable) connectionSource).close();
      }
      catch (Exception ex)
      {
        // The source is dropped anyway
      }
    }
    connectionSource = null;
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
