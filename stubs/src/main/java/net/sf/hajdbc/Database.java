// Stands in for HA-JDBC's Database: one database of a cluster, reached through a connection source of type Z.
package net.sf.hajdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface Database<Z>
{
  String getId();
  
  /**
   * A data source class name, or a JDBC URL.
   */
  String getLocation();
  
  int getWeight();
  
  boolean isLocal();
  
  Connection connect() throws SQLException;
  
  /**
   * The given credentials serve when the database has none of its own.
   */
  Connection connect(String user, String password) throws SQLException;
}
