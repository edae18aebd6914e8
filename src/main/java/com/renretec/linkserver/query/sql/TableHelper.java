/*
 * Static helpers that build and run SQL for the temporary query tables: create and drop DDL, a
 * row-deleting statement and a parameterized insert. Table and column names are upper-cased with
 * the English locale before the DDL is built, and column names are written inside double quotes,
 * so each created column is an upper-case quoted identifier. Each statement is prepared, executed
 * and closed within one call.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.query.TypeMapper.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TableHelper
{
  public static void createTable(Connection conn, String name, Map<String, Type> columns) throws SQLException
  {
    // Locale.ENGLISH keeps upper-casing independent of the default locale, whose rules, such as
    // the Turkish dotted i, could change letters.
    String ddl = getCreateDDL(name.toUpperCase(Locale.ENGLISH), columns);
    executeDDL(conn, ddl);
  }

  public static void dropTable(Connection conn, String name) throws SQLException
  {
    String ddl = getDropDDL(name.toUpperCase(Locale.ENGLISH));
    executeDDL(conn, ddl);
  }

  public static void clearTable(Connection conn, String name) throws SQLException
  {
    String sql = getClearSQL(name.toUpperCase(Locale.ENGLISH));
    executeSQL(conn, sql);
  }
  
  /**
   * Builds an insert with one quoted column and one placeholder per field, in the set's iteration
   * order, so bound values must follow that order. Names are used as given, not upper-cased, and
   * quoting makes them case-sensitive, so they must already match the created columns: table T
   * with fields A and B gives insert into T ("A", "B") values (?, ?).
   */
  public static String getInsertSQL(String tableName, Set<String> fields)
  {
    StringBuffer fieldList = new StringBuffer();
    StringBuffer parameterList = new StringBuffer();
    for (Iterator<String> i = fields.iterator(); i.hasNext(); )
    {
      String field = i.next();
      fieldList.append('"');
      fieldList.append(field);
      fieldList.append('"');
      parameterList.append('?');
      if (i.hasNext())
      {
        fieldList.append(", ");
        parameterList.append(", ");
      }
    }
    
    String query = new StringBuilder().append("insert into ").append(tableName).append(" (")
        .append(fieldList).append(") values (").append(parameterList).append(")").toString();
    return query;
  }
  
  private static void executeDDL(Connection conn, String ddl) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      Logger.getLogger("ag.queries").debug(new StringBuilder().append("Executing DDL statement: ")
          .append(ddl).toString());
      pst = conn.prepareStatement(ddl);
      pst.execute();
    }
    catch (SQLException ex)
    {
      // The rethrown exception puts the statement text in its message and keeps the SQL state,
      // vendor code and cause.
      throw new SQLException(new StringBuilder().append("Error executing DDL '").append(ddl).append("': ")
          .append(ex.getMessage()).toString(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
    finally
    {
      if (pst != null)
      {
        pst.close();
      }
    }
  }

  private static void executeSQL(Connection conn, String sql) throws SQLException
  {
    PreparedStatement pst = null;
    try
    {
      Logger.getLogger("ag.queries").debug(new StringBuilder().append("Executing DDL statement: ")
          .append(sql).toString());
      pst = conn.prepareStatement(sql);
      // Uses executeUpdate, since its one caller runs a delete statement.
      pst.executeUpdate();
    }
    catch (SQLException ex)
    {
      throw new SQLException(new StringBuilder().append("Error executing SQL '").append(sql).append("': ")
          .append(ex.getMessage()).toString(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
    finally
    {
      if (pst != null)
      {
        pst.close();
      }
    }
  }

  /**
   * Each column becomes one line with its quoted, upper-cased name and the type text from
   * TypeMapper; lines are joined by a comma and newline and placed inside create table NAME( ...
   * ). Callers already pass an upper-case name.
   */
  private static String getCreateDDL(String name, Map<String, Type> columns)
  {
    StringBuffer ddl = new StringBuffer();
    ddl.append("create table ");
    ddl.append(name.toUpperCase(Locale.ENGLISH));
    ddl.append("(\n");

    for (Iterator<Map.Entry<String, Type>> i = columns.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<String, Type> entry = i.next();
      
      String fieldName = entry.getKey();
      Type type = entry.getValue();
      String sqlType = TypeMapper.getSqlStringForType(type);
      ddl.append("    \"");
      ddl.append(fieldName.toUpperCase(Locale.ENGLISH));
      ddl.append("\"    ");
      ddl.append(sqlType);

      if (i.hasNext())
      {
        ddl.append(", \n");
      }
      else
      {
        ddl.append("\n");
      }

    }

    ddl.append(")");
    
    String result = ddl.toString();
    return result;
  }

  private static String getDropDDL(String name)
  {
    StringBuffer ddl = new StringBuffer();
    ddl.append("drop table ");
    ddl.append(name);
    return ddl.toString();
  }
  private static String getClearSQL(String name)
  {
    StringBuffer ddl = new StringBuffer();
    ddl.append("delete from ");
    ddl.append(name);
    return ddl.toString();
  }
}
