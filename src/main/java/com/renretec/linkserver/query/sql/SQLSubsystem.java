/*
 * Holds process-wide static objects for the SQL query layer: an alias generator created when the
 * class loads, and a JDBC data source for an in-memory HSQLDB database that is built on first
 * request.
 */
package com.renretec.linkserver.query.sql;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

public abstract class SQLSubsystem
{
  private static AliasGenerator ALIAS_GENERATOR = new AliasGenerator();
  private static DataSource DATA_SOURCE;
  
  public static AliasGenerator getAliasGenerator()
  {
    return ALIAS_GENERATOR;
  }
  
  public static DataSource getDataSource()
  {
    checkDataSource();
    return DATA_SOURCE;
  }
  
  private static void checkDataSource()
  {
    // Only the first call builds the data source; later calls return the same instance.
    if (DATA_SOURCE != null) return;
    JDBCDataSource dataSource = new JDBCDataSource();
    dataSource.setDatabase("jdbc:hsqldb:mem:db-sql/linkserver");
    dataSource.setUser("sa");
    dataSource.setPassword("");
    DATA_SOURCE = dataSource;
  }
  
}
