/*
 * Runs raw SQL through JDBC outside Hibernate's session handling. The connection is either
 * borrowed from Hibernate's connection access or supplied by the caller. Updates return 0 without
 * touching the database while the cluster is in read-only failover; otherwise they are committed
 * right after executing. Selects are turned into a DataTable. Exceptions from executing or closing
 * are rethrown wrapped in DaoException.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataTableSqlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;

public class HibernateDatabaseHelper
{
  /**
   * Borrows a connection, runs the statement, commits, then closes the statement and hands the
   * connection back in the finally block; the result is the update count, e.g. 3 for an UPDATE
   * matching three rows.
   */
  public static int executeNativeUpdateQuery(JdbcConnectionAccess connectionProvider, String sql) throws DaoException
  {
    Connection connection = null;
    Statement stmt = null;

    try
    {
      // No connection has been obtained yet, so the finally block finds both references null and
      // releases nothing.
      if (Server.getConfig().isClusterReadOnlyFailover())
        return 0;

      Log.DATABASE.debug("Executing native update query: " + sql);

      connection = connectionProvider.obtainConnection();

      stmt = connection.createStatement();

      int res = stmt.executeUpdate(sql);

      // Commits directly on the JDBC connection, since no Hibernate transaction is involved in
      // this path.
      connection.commit();

      return res;
    }
    catch (Exception ex)
    {
      throw new DaoException(ex);
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

        if (connection != null)
        {
          connectionProvider.releaseConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Works on a connection the caller owns: it commits that connection and closes only the
   * statement, leaving the connection open for the caller.
   */
  public static int executeNativeUpdateQuery(Connection connection, String sql) throws DaoException
  {
    Statement stmt = null;

    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover())
        return 0;

      Log.DATABASE.debug("Executing native update query: " + sql);

      stmt = connection.createStatement();

      int res = stmt.executeUpdate(sql);

      connection.commit();

      return res;
    }
    catch (Exception ex)
    {
      throw new DaoException(ex);
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  public static DataTable executeNativeSelectQuery(JdbcConnectionAccess connectionProvider, String sql) throws DaoException
  {
    Connection connection = null;
    Statement stmt = null;

    try
    {
      Log.DATABASE.debug("Executing native selection query: " + sql);

      connection = connectionProvider.obtainConnection();

      // The result set is scrollable and read-only. The DataTable is built before the statement is
      // closed, because closing a statement also closes its result set.
      stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

      ResultSet rs = stmt.executeQuery(sql);

      DataTable res = DataTableSqlHelper.wrap(rs, Server.getCallerController());

      stmt.close();

      return res;
    }
    catch (Exception ex)
    {
      throw new DaoException(ex);
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

        if (connection != null)
        {
          connectionProvider.releaseConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

}
