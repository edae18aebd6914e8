// Stands in for HA-JDBC's SynchronizationStrategy: brings a database to be activated up to date from an active one.
// Strategies are found by id through java.util.ServiceLoader.
package net.sf.hajdbc;

import java.sql.SQLException;

import net.sf.hajdbc.sync.SynchronizationContext;

public interface SynchronizationStrategy
{
  String getId();
  
  <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context) throws SQLException;
}
