// Stands in for HA-JDBC's data source database: the location names a javax.sql.DataSource class whose bean properties
// are set from the database's properties (c3p0's ComboPooledDataSource, for example), or is a JDBC URL opened through
// java.sql.DriverManager.
package net.sf.hajdbc.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;

public class DataSourceDatabase extends AbstractDatabase<DataSource>
{
  public DataSourceDatabase(String id)
  {
    super(id);
  }
  
  protected DataSource createConnectionSource() throws SQLException
  {
    String location = getLocation();
    
    if (location == null || location.startsWith("jdbc:"))
    {
      return null;
    }
    
    try
    {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class<?> clazz = Class.forName(location, true, cl != null ? cl : getClass().getClassLoader());
      DataSource ds = (DataSource) clazz.getDeclaredConstructor().newInstance();
      
      for (Map.Entry<Object, Object> entry : getProperties().entrySet())
      {
        BeanUtils.setProperty(ds, entry.getKey().toString(), entry.getValue());
      }
      
      return ds;
    }
    catch (Exception ex)
    {
      throw new SQLException("Cannot create data source '" + location + "' of database '" + getId() + "': " + ex.getMessage(), ex);
    }
  }
  
  protected Connection connect(DataSource source, String user, String password) throws SQLException
  {
    if (source == null)
    {
      if (getLocation() == null)
      {
        throw new SQLException("Database '" + getId() + "' has no location");
      }
      
      Properties props = new Properties();
      props.putAll(getProperties());
      if (user != null)
      {
        props.setProperty("user", user);
      }
      if (password != null)
      {
        props.setProperty("password", password);
      }
      return DriverManager.getConnection(getLocation(), props);
    }
    
    return user != null ? source.getConnection(user, password) : source.getConnection();
  }
}
