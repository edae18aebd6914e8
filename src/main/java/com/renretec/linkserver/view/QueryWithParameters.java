/*
 * Builds a single SELECT and runs it with every value bound as a JDBC parameter. buildQuery writes
 * the columns, the filter tree and the sorting in the order they appear in the SQL, and adds each
 * value to the parameters list as its "?" is written. Position i of the list therefore always
 * binds the (i+1)th marker, and the offset comes last because OFFSET ends the text. The limit is
 * not written into the SQL; it is kept as maxRows for execute.
 */
package com.renretec.linkserver.view;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.view.ViewFilterElement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An SQL query and the values of its parameters ("?"). Built from a table, its columns, a filter
 * and a sorting, every value goes in as a parameter and every name is checked against the table
 * and quoted. The result set is scrollable and, where the database allows, updatable.
 */
public class QueryWithParameters
{
  private final String query;
  private final List<Object> parameters = new ArrayList<Object>();
  /**
   * Null means no row limit; buildQuery stores only a positive limit.
   */
  private Integer maxRows;
  
  public QueryWithParameters(String query)
  {
    this.query = query;
  }
  
  private QueryWithParameters(String query, List<Object> parameters, Integer maxRows)
  {
    this.query = query;
    this.parameters.addAll(parameters);
    this.maxRows = maxRows;
  }
  
  /**
   * The query selecting the columns (all if none given) of the table whose rows pass the filter
   * (a ViewFilterElement table), in the order of the sorting (a StorageHelper.FORMAT_SORTING
   * table), skipping offset rows and giving at most limit rows.
   */
  public static QueryWithParameters buildQuery(SqlStorageImplementation storage, SqlStorageSession session, Connection connection, String table, DataTable columns, DataTable filter,
      DataTable sorting, Integer limit, Integer offset) throws SQLException
  {
    String quote = connection.getMetaData().getIdentifierQuoteString();
    // JDBC gives a space when the database does not quote identifiers; that, like null or blank,
    // becomes "", and names are then written bare.
    if (quote == null || quote.trim().length() == 0)
    {
      quote = "";
    }
    
    List<Object> parameters = new ArrayList<Object>();
    
    StringBuilder sql = new StringBuilder("SELECT ");
    
    boolean first = true;
    if (columns != null)
    {
      for (DataRecord rec : columns)
      {
        String column = rec.getString("name");
        checkColumn(storage, session, connection, table, column);
        sql.append(first ? "" : ", ").append(quoteName(column, quote));
        first = false;
      }
    }
    if (first)
    {
      sql.append('*');
    }
    
    sql.append(" FROM ").append(quoteName(table, quote));
    
    if (filter != null && filter.getRecordCount() > 0)
    {
      String condition = buildCondition(storage, session, connection, table, filter, quote, parameters);
      // A filter whose groups are all empty yields no condition, so no WHERE is written.
      if (condition.length() > 0)
      {
        sql.append(" WHERE ").append(condition);
      }
    }
    
    if (sorting != null && sorting.getRecordCount() > 0)
    {
      sql.append(" ORDER BY ");
      first = true;
      for (DataRecord rec : sorting)
      {
        String column = rec.getString("column");
        checkColumn(storage, session, connection, table, column);
        // The ascending flag of a sorting row picks ASC or DESC: rows (a, true) and (b, false)
        // with quote " give ORDER BY "a" ASC, "b" DESC.
        sql.append(first ? "" : ", ").append(quoteName(column, quote)).append(rec.getBoolean("ascending") ? " ASC" : " DESC");
        first = false;
      }
    }
    
    if (offset != null && offset > 0)
    {
      // Appended after every filter value, so its parameter takes the last marker.
      sql.append(" OFFSET ? ROWS");
      parameters.add(offset);
    }
    
    // A zero or negative limit counts as no limit, just like null.
    return new QueryWithParameters(sql.toString(), parameters, limit != null && limit > 0 ? limit : null);
  }
  
  private static String buildCondition(SqlStorageImplementation storage, SqlStorageSession session, Connection connection, String table, DataTable elements, String quote, List<Object> parameters)
      throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    
    for (DataRecord rec : elements)
    {
      String part;
      // A group recurses into its nested table with the same parameters list, so nested values
      // keep the order of the markers.
      if (rec.getInt("type") == ViewFilterElement.TYPE_GROUP)
      {
        DataTable nested = rec.getDataTable("nested");
        String inner = nested != null ? buildCondition(storage, session, connection, table, nested, quote, parameters) : "";
        // An empty or missing nested group is skipped entirely, so it adds neither "()" nor a
        // joining operator.
        if (inner.length() == 0)
        {
          continue;
        }
        part = "(" + inner + ")";
      }
      else
      {
        part = buildComparison(storage, session, connection, table, rec, quote, parameters);
      }
      
      // The logical field of the first element written is ignored; each later element joins with
      // OR only for LOGICAL_OR and with AND for anything else. For example, a EQUALS followed by b
      // IS_NULL marked OR gives "a" = ? OR "b" IS NULL.
      if (sb.length() > 0)
      {
        sb.append(rec.getInt("logical") == ViewFilterElement.LOGICAL_OR ? " OR " : " AND ");
      }
      sb.append(part);
    }
    
    return sb.toString();
  }
  
  private static String buildComparison(SqlStorageImplementation storage, SqlStorageSession session, Connection connection, String table, DataRecord rec, String quote, List<Object> parameters)
      throws SQLException
  {
    String column = rec.getString("column");
    // The column is checked even for the null tests, so an unknown column fails here whatever the
    // operation.
    ColumnMetaData metaData = checkColumn(storage, session, connection, table, column);
    String name = quoteName(column, quote);
    String operation = rec.getString("operation");
    String value = rec.getString("value");
    
    if ("IS_NULL".equals(operation))
    {
      return name + " IS NULL";
    }
    if ("IS_NOT_NULL".equals(operation))
    {
      return name + " IS NOT NULL";
    }
    if ("CONTAINS".equals(operation) || "DOES_NOT_CONTAIN".equals(operation) || "STARTS_WITH".equals(operation) || "ENDS_WITH".equals(operation))
    {
      // Wildcards in the value are escaped first: CONTAINS 50% becomes %50\%%, and STARTS_WITH a_b
      // becomes a\_b%, so only the % signs added here act as wildcards.
      String pattern = escapeLike(value != null ? value : "");
      pattern = ("STARTS_WITH".equals(operation) ? "" : "%") + pattern + ("ENDS_WITH".equals(operation) ? "" : "%");
      parameters.add(pattern);
      return name + ("DOES_NOT_CONTAIN".equals(operation) ? " NOT LIKE ?" : " LIKE ?") + " ESCAPE '\\'";
    }
    if ("LAST_X_MONTHS".equals(operation) || "NEXT_X_MONTHS".equals(operation) || "LAST_X_YEARS".equals(operation) || "NEXT_X_YEARS".equals(operation))
    {
      // A null value means zero; text that is not an integer throws NumberFormatException.
      int amount = value != null ? Integer.parseInt(value.trim()) : 0;
      boolean years = operation.endsWith("YEARS");
      boolean last = operation.startsWith("LAST");
      Calendar now = Calendar.getInstance();
      Calendar limit = Calendar.getInstance();
      // For LAST_X_MONTHS with 3, the limit is three months back and the range runs from the limit
      // to now; for NEXT it runs from now to the limit, so with a non-negative amount BETWEEN gets
      // the earlier bound first.
      limit.add(years ? Calendar.YEAR : Calendar.MONTH, last ? -amount : amount);
      parameters.add(new Timestamp((last ? limit : now).getTimeInMillis()));
      parameters.add(new Timestamp((last ? now : limit).getTimeInMillis()));
      return name + " BETWEEN ? AND ?";
    }
    
    String operator;
    if ("DOES_NOT_EQUAL".equals(operation))
    {
      operator = " <> ?";
    }
    else if ("IS_GREATER_THAN".equals(operation))
    {
      operator = " > ?";
    }
    else if ("IS_GREATER_OR_EQUAL_THAN".equals(operation))
    {
      operator = " >= ?";
    }
    else if ("IS_LESS_THAN".equals(operation))
    {
      operator = " < ?";
    }
    else if ("IS_LESS_OR_EQUAL_THAN".equals(operation))
    {
      operator = " <= ?";
    }
    else if ("EQUALS".equals(operation) || operation == null)
    {
      operator = " = ?";
    }
    else
    {
      throw new SQLException("Unknown filter operation: " + operation);
    }
    
    // Only the comparison operators convert the value by column type; LIKE patterns stay text.
    parameters.add(convertValue(value, metaData.getDataType()));
    return name + operator;
  }
  
  /**
   * The text of a filter value as the type of its column needs it.
   */
  private static Object convertValue(String value, int sqlType)
  {
    if (value == null)
    {
      return null;
    }
    switch (sqlType)
    {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        // Every numeric column type gets a BigDecimal, whatever its width; text that is not a
        // number throws NumberFormatException.
        return new BigDecimal(value.trim());
      case Types.BIT:
      case Types.BOOLEAN:
        // Boolean.valueOf gives true only for "true", in any letter case; any other text gives
        // false.
        return Boolean.valueOf(value.trim());
      case Types.DATE:
        // A value with a space, such as a date followed by a time, is bound as a Timestamp;
        // without a space it must match the yyyy-[m]m-[d]d form of Date.valueOf, or
        // IllegalArgumentException is thrown.
        return value.trim().indexOf(' ') < 0 ? Date.valueOf(value.trim()) : Timestamp.valueOf(value.trim());
      case Types.TIME:
        return value.trim().indexOf(' ') < 0 ? Time.valueOf(value.trim()) : Timestamp.valueOf(value.trim());
      case Types.TIMESTAMP:
        return Timestamp.valueOf(value.trim());
      default:
        // Other types, text included, are bound as the original string, without trimming.
        return value;
    }
  }
  
  private static ColumnMetaData checkColumn(SqlStorageImplementation storage, SqlStorageSession session, Connection connection, String table, String column) throws SQLException
  {
    // A null column name fails in the same way as an unknown one; the storage decides what counts
    // as found.
    ColumnMetaData metaData = column != null ? storage.getColumnMetaData(session, connection, table, column) : null;
    if (metaData == null)
    {
      throw new SQLException("Column not found in table '" + table + "': " + column);
    }
    return metaData;
  }
  
  private static String quoteName(String name, String quote)
  {
    // A name containing the quote string is rejected rather than escaped; with no quote string
    // there is nothing to check.
    if (quote.length() > 0 && name.contains(quote))
    {
      throw new IllegalArgumentException("Invalid name: " + name);
    }
    return quote + name + quote;
  }
  
  private static String escapeLike(String value)
  {
    // The backslash is escaped first, so the backslashes added for % and _ are not doubled.
    return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }
  
  public String getQuery()
  {
    return query;
  }
  
  public List<Object> getParameters()
  {
    // The list itself is returned, so changing it changes what execute binds.
    return parameters;
  }
  
  /**
   * Runs the query on the connection; the result set keeps its statement open until the set is
   * closed.
   */
  public ResultSet execute(Connection connection) throws SQLException
  {
    PreparedStatement statement;
    try
    {
      // An updatable statement is tried first; if the driver throws SQLException for it, the
      // statement is prepared read-only instead.
      statement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    }
    catch (SQLException ex)
    {
      statement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    
    for (int i = 0; i < parameters.size(); i++)
    {
      statement.setObject(i + 1, parameters.get(i));
    }
    
    if (maxRows != null)
    {
      // The driver enforces the limit by dropping every row past maxRows.
      statement.setMaxRows(maxRows);
    }
    
    return statement.executeQuery();
  }
  
  @Override
  public String toString()
  {
    return query + (parameters.isEmpty() ? "" : " " + parameters);
  }
}
