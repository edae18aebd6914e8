// Stands in for HA-JDBC's configuration listener: told when a database joins or leaves the configuration.
package net.sf.hajdbc;

public interface DatabaseClusterConfigurationListener<Z, D extends Database<Z>>
{
  void added(D database, DatabaseClusterConfiguration<Z, D> configuration);
  
  void removed(D database, DatabaseClusterConfiguration<Z, D> configuration);
}
