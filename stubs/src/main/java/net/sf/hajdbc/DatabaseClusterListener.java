// Stands in for HA-JDBC's DatabaseClusterListener: told when a database is activated or deactivated.
package net.sf.hajdbc;

import net.sf.hajdbc.state.DatabaseEvent;

public interface DatabaseClusterListener
{
  void activated(DatabaseEvent event);
  
  void deactivated(DatabaseEvent event);
}
