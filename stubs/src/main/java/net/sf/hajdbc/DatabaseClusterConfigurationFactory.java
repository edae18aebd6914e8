// Stands in for HA-JDBC's DatabaseClusterConfigurationFactory: where a cluster's configuration comes from.
package net.sf.hajdbc;

import java.sql.SQLException;

public interface DatabaseClusterConfigurationFactory<Z, D extends Database<Z>>
{
  DatabaseClusterConfiguration<Z, D> createConfiguration() throws SQLException;
}
