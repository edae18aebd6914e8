// Stands in for HA-JDBC's JDBC driver: URLs "jdbc:ha-jdbc:<cluster id>" open connections to the cluster of that id
// (DatabaseClusterImpl, the same clusters the DataSource serves). The "config" property names the cluster's XML
// configuration (a URL or a file path); it is read when the cluster is first used, later calls may leave it out.
package net.sf.hajdbc.sql;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.hajdbc.xml.XMLDatabaseClusterConfigurationFactory;

public class Driver implements java.sql.Driver
{
  private static final String URL_PREFIX = "jdbc:ha-jdbc:";
  private static final String CONFIG = "config";
  private static final String USER = "user";
  private static final String PASSWORD = "password";
  
  private static final Map<String, XMLDatabaseClusterConfigurationFactory<javax.sql.DataSource, DataSourceDatabase>> FACTORIES = new HashMap<String, XMLDatabaseClusterConfigurationFactory<javax.sql.DataSource, DataSourceDatabase>>();
  
  static
  {
    try
    {
      DriverManager.registerDriver(new Driver());
    }
    catch (SQLException ex)
    {
      throw new IllegalStateException("Cannot register HA-JDBC driver: " + ex.getMessage(), ex);
    }
  }
  
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(URL_PREFIX) && url.length() > URL_PREFIX.length();
  }
  
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    
    Properties props = info != null ? info : new Properties();
    String user = props.getProperty(USER);
    String password = props.getProperty(PASSWORD);
    
    DatabaseClusterImpl<javax.sql.DataSource, DataSourceDatabase> cluster = getCluster(url, props);
    cluster.setCredentials(user, password);
    return cluster.getConnection(user, password);
  }
  
  /**
   * Loads the cluster of the URL (from its "config" property on first use) and names the properties the driver reads.
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return new DriverPropertyInfo[0];
    }
    
    Properties props = info != null ? info : new Properties();
    getCluster(url, props);
    
    DriverPropertyInfo config = new DriverPropertyInfo(CONFIG, props.getProperty(CONFIG));
    config.description = "URL or path of the cluster's XML configuration";
    DriverPropertyInfo user = new DriverPropertyInfo(USER, props.getProperty(USER));
    DriverPropertyInfo password = new DriverPropertyInfo(PASSWORD, props.getProperty(PASSWORD));
    return new DriverPropertyInfo[] { config, user, password };
  }
  
  private static DatabaseClusterImpl<javax.sql.DataSource, DataSourceDatabase> getCluster(String url, Properties props) throws SQLException
  {
    String id = url.substring(URL_PREFIX.length());
    String config = props.getProperty(CONFIG);
    
    XMLDatabaseClusterConfigurationFactory<javax.sql.DataSource, DataSourceDatabase> factory = null;
    
    if (config != null && config.length() > 0)
    {
      synchronized (FACTORIES)
      {
        factory = FACTORIES.get(config);
        if (factory == null)
        {
          factory = new XMLDatabaseClusterConfigurationFactory<javax.sql.DataSource, DataSourceDatabase>(DataSourceDatabaseClusterConfiguration.class, toUrl(config));
          FACTORIES.put(config, factory);
        }
      }
    }
    
    return DatabaseClusterImpl.getCluster(id, factory);
  }
  
  /**
   * A URL, or a file path; a "file:" URL written with backslashes ("file:\" + path) is read as the path after them.
   */
  static URL toUrl(String config) throws SQLException
  {
    try
    {
      URL url = new URL(config);
      
      if (!"file".equals(url.getProtocol()))
      {
        return url;
      }
      
      try
      {
        new File(url.toURI());
        return url;
      }
      catch (Exception ex)
      {
        String path = config.substring("file:".length());
        while (path.startsWith("\\"))
        {
          path = path.substring(1);
        }
        return new File(path).toURI().toURL();
      }
    }
    catch (MalformedURLException ex)
    {
      try
      {
        return new File(config).toURI().toURL();
      }
      catch (MalformedURLException ex2)
      {
        throw new SQLException("Invalid cluster configuration location: " + config, ex2);
      }
    }
  }
  
  public int getMajorVersion()
  {
    return 2;
  }
  
  public int getMinorVersion()
  {
    return 0;
  }
  
  public boolean jdbcCompliant()
  {
    return false;
  }
  
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
