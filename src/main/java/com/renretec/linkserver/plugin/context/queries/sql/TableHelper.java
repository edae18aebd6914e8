package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityFieldReference;
import com.renretec.aggregate.common.query.TypeMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that build DDL and INSERT text and run it over a JDBC connection; the caller owns
 * the connection and its transaction.
 */
public abstract class TableHelper {

  /**
   * Creates a new table using associative array and executes it immediately.
   */
  public static void createTable(Connection conn, String name, Map<String, ContextEntityFieldReference> columns) throws SQLException {
    // The table name is upper-cased with the English locale so the result does not depend on the
    // default locale, and matches the upper-cased names used in the index DDL.
    Map<String, Boolean> ddl = getCreateDDL(name.toUpperCase(Locale.ENGLISH), columns);
    executeQueries(conn, ddl);
  }

  /**
   * Drops a table and executes immediately.
   */
  public static void dropTable(Connection conn, String name) throws SQLException {
    Map<String, Boolean> ddl = getDropDDL(name.toUpperCase(Locale.ENGLISH));
    executeQueries(conn, ddl);
  }

  /**
   * Builds prepared statement INSERT query for the given table name and with
   * the given list of columns. The produced query does not actually belong to
   * any specific connection.
   */
  public static String getInsertSQL(String tableName, Set<String> fields) {
    // Field names are quoted as given, without upper-casing, so their case must match the columns
    // created by createTable, which are quoted in upper case.
    StringBuffer fieldList = new StringBuffer();
    StringBuffer parameterList = new StringBuffer();

    // Field order follows the set's iteration order, and the parameter indexes bound later must
    // follow the same order; an empty set yields "()" lists, which is not valid SQL.
    for (Iterator<String> i = fields.iterator(); i.hasNext();) {
      String field = i.next();
      fieldList.append('\"');
      fieldList.append(field);
      fieldList.append('\"');
      parameterList.append('?');

      if (i.hasNext()) {
        fieldList.append(", ");
        parameterList.append(", ");
      }
    }

    // The table name is used unquoted, so it is folded to the database's default case.
    String query = "INSERT INTO " + tableName + " (" + fieldList + ") VALUES (" + parameterList + ")";

    return query;
  }

  /**
   * Executes queries with indicated behavior if error occurs.
   */
  public static void executeQueries(Connection conn, Map<String, Boolean> ddl) throws SQLException {

    // Statements run in map iteration order; with getCreateDDL's LinkedHashMap the CREATE TABLE
    // runs before its indexes.
    for (Map.Entry<String, Boolean> entry : ddl.entrySet()) {
      String query = entry.getKey();
      PreparedStatement pst = null;

      try {
        Log.QUERIES.debug("Executing DDL statement: " + query);
        pst = conn.prepareStatement(query);
        pst.execute();
      } catch (SQLException ex) {
        String msg = "Error executing DDL '" + query + "': " + ex.getMessage();

        // True means the failure aborts the rest of the batch; false means it is only logged and
        // execution goes on with the next statement.
        if (entry.getValue()) {
          throw new SQLException(msg, ex.getSQLState(), ex.getErrorCode(), ex);
        } else {
          Log.QUERIES.warn(msg, ex);
        }
      } finally {
        if (pst != null) {
          pst.close();
        }
      }
    }
  }

  /**
   * Builds DDL for creation of a table. Also produces CREATE INDEX commands for each of the key fields and fields with forced index, adding them in the end with DDL executing behavior set to false.
   */
  private static Map<String, Boolean> getCreateDDL(String name, Map<String, ContextEntityFieldReference> columns) {
    // Keys are statements and values tell whether a failure is fatal; insertion order is the
    // execution order.
    Map<String, Boolean> ddl = new LinkedHashMap<>();
    StringBuffer table = new StringBuffer();

    table.append("CREATE TABLE ");
    table.append(name.toUpperCase(Locale.ENGLISH));
    table.append("(\n");

    for (Iterator<Map.Entry<String, ContextEntityFieldReference>> i = columns.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, ContextEntityFieldReference> entry = i.next();
      String fieldName = entry.getKey();
      TypeMapper.Type type = entry.getValue().getType();
      String sqlType = TypeMapper.getSqlStringForType(type);

      table.append("    ");
      table.append("\"");
      table.append(fieldName.toUpperCase(Locale.ENGLISH));
      table.append("\"");
      table.append("    ");
      table.append(sqlType);

      if (i.hasNext()) {
        table.append(", \n");
      } else {
        table.append("\n");
      }
    }

    table.append(")");

    ddl.put(table.toString(), true);

    int indexNumber = 0;

    for (Map.Entry<String, ContextEntityFieldReference> entry : columns.entrySet()) {
      FieldFormat format = entry.getValue().getFormat();

      // A column gets an index when it is flagged for one or its format marks it as a key field; a
      // null format counts as not a key field.
      if (entry.getValue().isForceIndex() || (format != null && format.isKeyField())) {
        StringBuffer index = new StringBuffer();

        index.append("CREATE INDEX ");
        // Index names come from the column's position, not from a running count of indexes, so the
        // third column of "T" gives T_2 even when no earlier column has an index.
        index.append(name.toUpperCase(Locale.ENGLISH) + "_" + String.valueOf(indexNumber));
        index.append(" ON ");
        index.append(name.toUpperCase(Locale.ENGLISH));
        index.append("(");
        index.append(entry.getKey().toUpperCase(Locale.ENGLISH));
        index.append(")");
        ddl.put(index.toString(), false);
      }
      // Incremented for every column so the suffix stays equal to the column position.
      indexNumber++;
    }

    return ddl;
  }

  /**
   * Builds DDL for deletion of a table.
   */
  private static Map<String, Boolean> getDropDDL(String name) {
    StringBuffer ddl = new StringBuffer();

    ddl.append("DROP TABLE ");
    ddl.append(name);
    ddl.append(" CASCADE");

    return Collections.singletonMap(ddl.toString(), true);
  }
}
