// Stands in for HA-JDBC's configuration of a cluster of data source databases.
package net.sf.hajdbc.sql;

public class DataSourceDatabaseClusterConfiguration extends AbstractDatabaseClusterConfiguration<javax.sql.DataSource, DataSourceDatabase>
{
  public DataSourceDatabase createDatabase(String id)
  {
    return new DataSourceDatabase(id);
  }
}
