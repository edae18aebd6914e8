/*
 * Static helpers that run native SQL outside Hibernate sessions. Each query method comes in two
 * forms: one takes a ConnectionProvider and gets and returns the connection itself, the other uses
 * a caller's Connection and leaves it open. Updates are skipped and return 0 while the server
 * config reports cluster read-only failover; otherwise they commit after executing. Selects turn
 * the ResultSet into a DataTable through DataTableSqlHelper, using the link server's caller
 * controller. Two insertion-ordered maps key dialect short names to display labels and to cluster
 * identifiers.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.connection.ConnectionProvider;

public class DatabaseHelper
{
  public static int executeNativeUpdateQuery(final ConnectionProvider connectionProvider, final String query) throws DaoException
  {
    Connection conn = null;
    Statement stmt = null;

    try
    {
      // In read-only failover no connection is taken and no statement runs.
      if (LinkServer.getConfig().isClusterReadOnlyFailover())
      {
        return 0;
      }

      Logger.getLogger("ag.database").debug("Executing native update query: " + query);

      conn = connectionProvider.getConnection();
      stmt = conn.createStatement();

      int res = stmt.executeUpdate(query);
      // Commits explicitly, so the change is kept even when the connection is not in auto-commit
      // mode.
      conn.commit();

      return res;
    } catch (Exception ex)
    {
      // Every failure, including the config lookup, reaches the caller as a DaoException.
      throw new DaoException(ex);
    } finally
    {
      // Closes the statement, then hands the connection back to the provider. By Java rules, a
      // DaoException thrown here replaces any exception already in flight.
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

        if (conn != null)
        {
          connectionProvider.closeConnection(conn);
        }

      } catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Same flow as the provider form, except only the statement is closed; the connection stays with
   * the caller.
   */
  public static int executeNativeUpdateQuery(final Connection conn, final String query) throws DaoException
  {
    Statement stmt = null;

    try
    {
      if (LinkServer.getConfig().isClusterReadOnlyFailover())
      {
        return 0;
      }

      Logger.getLogger("ag.database").debug("Executing native update query: " + query);

      stmt = conn.createStatement();

      int res = stmt.executeUpdate(query);
      conn.commit();

      return res;
    } catch (Exception ex)
    {
      throw new DaoException(ex);
    } finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

      } catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Selects are not blocked by read-only failover.
   */
  public static DataTable executeNativeSelectQuery(final ConnectionProvider connectionProvider, final String query) throws DaoException
  {
    Connection conn = null;
    Statement stmt = null;

    try
    {
      Logger.getLogger("ag.database").debug("Executing native selection query: " + query);

      conn = connectionProvider.getConnection();
      stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

      ResultSet rs = stmt.executeQuery(query);
      // Must finish before the statement is closed, because closing a JDBC statement also closes
      // its ResultSet.
      DataTable res = DataTableSqlHelper.wrap(rs, LinkServer.getCallerController());

      stmt.close();

      return res;
    } catch (Exception ex)
    {
      throw new DaoException(ex);
    } finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

        if (conn != null)
        {
          connectionProvider.closeConnection(conn);
        }

      } catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Caller-owned connection: only the statement is closed, and no commit is issued.
   */
  public static DataTable executeNativeSelectQuery(final Connection conn, final String query) throws DaoException
  {
    Statement stmt = null;

    try
    {
      Logger.getLogger("ag.database").debug("Executing native selection query: " + query);

      stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

      ResultSet rs = stmt.executeQuery(query);
      DataTable res = DataTableSqlHelper.wrap(rs, LinkServer.getCallerController());

      stmt.close();

      return res;
    } catch (Exception ex)
    {
      throw new DaoException(ex);
    } finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }

      } catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  public static Map<Object, String> getSqlDialects()
  {
    // LinkedHashMap keeps insertion order, so callers see the dialects in the order listed. The
    // keys are short names that DialectHelper can expand to full class names.
    Map<Object, String> result = new LinkedHashMap();

    result.put("Cache71Dialect", "InterSystems Cache");
    result.put("DB2Dialect", "DB2");
    result.put("DB2400Dialect", "DB2 AS/400");
    result.put("DB2390Dialect", "DB2 OS390");
    result.put("DerbyDialect", "Cloudscape 10 (Derby)");
    result.put("FirebirdDialect", "Firebird");
    result.put("FrontBaseDialect", "FrontBase");
    result.put("H2Dialect", "H2");
    result.put("HSQLDialect", "Hypersonic SQL");
    result.put("InformixDialect", "Informix");
    result.put("IngresDialect", "Ingres");
    result.put("InterbaseDialect", "Interbase");
    result.put("JDataStoreDialect", "JDataStore");
    result.put("MckoiDialect", "Mckoi SQL");
    result.put("MimerSQLDialect", "Mimer SQL");
    result.put("MySQL5InnoDBDialect", "MySQL 5");
    result.put("MySQLInnoDBDialect", "MySQL");
    result.put("OracleDialect", "Oracle (any version)");
    result.put("Oracle9Dialect", "Oracle 9/10/11g");
    result.put("PointbaseDialect", "Pointbase");
    result.put("PostgreSQLDialect", "PostgreSQL");
    result.put("ProgressDialect", "Progress");
    result.put("SAPDBDialect", "SAP DB");
    result.put("SQLServerDialect", "Microsoft SQL Server");
    result.put("Sybase11Dialect", "Sybase 11");
    result.put("SybaseDialect", "Sybase");
    result.put("SybaseAnywhereDialect", "Sybase Anywhere");

    return result;
  }

  public static Map<String, String> getClusterDialects()
  {
    // Several dialects share one identifier; both MySQL keys give "mysql". Some keys of
    // getSqlDialects are absent, for example "Cache71Dialect", so looking them up here returns
    // null.
    Map<String, String> result = new LinkedHashMap();

    result.put("DB2Dialect", "db2");
    result.put("DB2400Dialect", "db2");
    result.put("DB2390Dialect", "db2");
    result.put("DerbyDialect", "derby");
    result.put("FirebirdDialect", "firebird");
    result.put("H2Dialect", "h2");
    result.put("HSQLDialect", "hsqldb");
    result.put("IngresDialect", "ingres");
    result.put("MckoiDialect", "mckoi");
    result.put("MySQL5InnoDBDialect", "mysql");
    result.put("MySQLInnoDBDialect", "mysql");
    result.put("OracleDialect", "oracle");
    result.put("Oracle9Dialect", "oracle");
    result.put("PostgreSQLDialect", "postgresql");
    result.put("Sybase11Dialect", "sybase");
    result.put("SybaseDialect", "sybase");
    result.put("SybaseAnywhereDialect", "sybase");

    return result;
  }
}
