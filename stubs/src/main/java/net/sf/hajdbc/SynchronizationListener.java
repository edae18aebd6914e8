// Stands in for HA-JDBC's SynchronizationListener: told before and after a database is synchronized.
package net.sf.hajdbc;

import net.sf.hajdbc.state.DatabaseEvent;

public interface SynchronizationListener
{
  void beforeSynchronization(DatabaseEvent event);
  
  void afterSynchronization(DatabaseEvent event);
}
