// Part of the HA-JDBC stand-in: reads tables from JDBC metadata and copies rows between two databases with
// parameterized statements.
package net.sf.hajdbc.sync;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.hajdbc.QualifiedName;
import net.sf.hajdbc.TableProperties;
import net.sf.hajdbc.util.Resources;

public class SynchronizationSupport
{
  private static final int BATCH_SIZE = 100;
  
  public static List<TableProperties> getTables(Connection connection) throws SQLException
  {
    DatabaseMetaData md = connection.getMetaData();
    List<QualifiedName> names = new ArrayList<QualifiedName>();
    
    ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" });
    try
    {
      while (rs.next())
      {
        names.add(new QualifiedName(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
      }
    }
    finally
    {
      Resources.close(rs);
    }
    
    List<TableProperties> tables = new ArrayList<TableProperties>();
    
    for (QualifiedName name : names)
    {
      List<String> columns = new ArrayList<String>();
      rs = md.getColumns(null, name.getSchema(), name.getName(), "%");
      try
      {
        while (rs.next())
        {
          columns.add(rs.getString("COLUMN_NAME"));
        }
      }
      finally
      {
        Resources.close(rs);
      }
      
      Map<Short, String> key = new TreeMap<Short, String>();
      rs = md.getPrimaryKeys(null, name.getSchema(), name.getName());
      try
      {
        while (rs.next())
        {
          key.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
      }
      finally
      {
        Resources.close(rs);
      }
      
      tables.add(new TableProperties(name, columns, new ArrayList<String>(key.values())));
    }
    
    return tables;
  }
  
  private static String quote(Connection connection, String identifier) throws SQLException
  {
    String q = connection.getMetaData().getIdentifierQuoteString();
    q = q == null || q.trim().length() == 0 ? "" : q.trim();
    return q + identifier + q;
  }
  
  private static String tableName(Connection connection, QualifiedName name) throws SQLException
  {
    return (name.getSchema() != null ? quote(connection, name.getSchema()) + "." : "") + quote(connection, name.getName());
  }
  
  private static String columnList(Connection connection, List<String> columns, String suffix, String separator) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    for (String c : columns)
    {
      if (sb.length() > 0)
      {
        sb.append(separator);
      }
      sb.append(quote(connection, c)).append(suffix);
    }
    return sb.toString();
  }
  
  private static String placeholders(int count)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++)
    {
      sb.append(i > 0 ? ", ?" : "?");
    }
    return sb.toString();
  }
  
  private static Object getValue(ResultSet rs, int index, int type) throws SQLException
  {
    switch (type)
    {
      case Types.BLOB:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return rs.getBytes(index);
      case Types.CLOB:
      case Types.NCLOB:
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
        return rs.getString(index);
      default:
        return rs.getObject(index);
    }
  }
  
  private static void setValue(PreparedStatement st, int index, Object value, int type) throws SQLException
  {
    if (value == null)
    {
      st.setNull(index, type);
    }
    else if (value instanceof byte[])
    {
      st.setBytes(index, (byte[]) value);
    }
    else
    {
      st.setObject(index, value);
    }
  }
  
  private static int[] getTypes(ResultSetMetaData md) throws SQLException
  {
    int[] types = new int[md.getColumnCount()];
    for (int i = 0; i < types.length; i++)
    {
      types[i] = md.getColumnType(i + 1);
    }
    return types;
  }
  
  private static boolean equal(Object v1, Object v2)
  {
    if (v1 instanceof byte[] && v2 instanceof byte[])
    {
      return Arrays.equals((byte[]) v1, (byte[]) v2);
    }
    return v1 == null ? v2 == null : v1.equals(v2);
  }
  
  private static void flush(PreparedStatement st, int count) throws SQLException
  {
    if (count % BATCH_SIZE == 0)
    {
      st.executeBatch();
    }
  }
  
  /**
   * Runs what is left in the batch.
   */
  private static void finish(PreparedStatement st, int count) throws SQLException
  {
    if (st != null && count % BATCH_SIZE != 0)
    {
      st.executeBatch();
    }
  }
  
  /**
   * Deletes every row of the target table and inserts those of the source, in one transaction.
   */
  public static void copyTable(Connection source, Connection target, TableProperties table) throws SQLException
  {
    List<String> columns = table.getColumns();
    boolean autoCommit = target.getAutoCommit();
    target.setAutoCommit(false);
    
    Statement select = null;
    PreparedStatement insert = null;
    
    try
    {
      Statement delete = target.createStatement();
      delete.executeUpdate("DELETE FROM " + tableName(target, table.getName()));
      Resources.close(delete);
      
      select = source.createStatement();
      ResultSet rs = select.executeQuery("SELECT " + columnList(source, columns, "", ", ") + " FROM " + tableName(source, table.getName()));
      int[] types = getTypes(rs.getMetaData());
      
      insert = target.prepareStatement("INSERT INTO " + tableName(target, table.getName()) + " (" + columnList(target, columns, "", ", ") + ") VALUES (" + placeholders(columns.size()) + ")");
      
      int count = 0;
      while (rs.next())
      {
        for (int i = 0; i < types.length; i++)
        {
          setValue(insert, i + 1, getValue(rs, i + 1, types[i]), types[i]);
        }
        insert.addBatch();
        flush(insert, ++count);
      }
      finish(insert, count);
      
      target.commit();
    }
    catch (SQLException ex)
    {
      target.rollback();
      throw ex;
    }
    finally
    {
      Resources.close(select);
      Resources.close(insert);
      target.setAutoCommit(autoCommit);
    }
  }
  
  private static Map<List<Object>, List<Object>> readRows(Connection connection, TableProperties table, List<Integer> keyIndexes, int[][] typesOut) throws SQLException
  {
    Map<List<Object>, List<Object>> rows = new LinkedHashMap<List<Object>, List<Object>>();
    Statement st = connection.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT " + columnList(connection, table.getColumns(), "", ", ") + " FROM " + tableName(connection, table.getName()));
      int[] types = getTypes(rs.getMetaData());
      typesOut[0] = types;
      while (rs.next())
      {
        List<Object> row = new ArrayList<Object>();
        for (int i = 0; i < types.length; i++)
        {
          row.add(getValue(rs, i + 1, types[i]));
        }
        rows.put(key(row, keyIndexes), row);
      }
    }
    finally
    {
      Resources.close(st);
    }
    return rows;
  }
  
  private static List<Object> key(List<Object> row, List<Integer> keyIndexes)
  {
    List<Object> key = new ArrayList<Object>();
    for (int i : keyIndexes)
    {
      Object v = row.get(i);
      key.add(v instanceof byte[] ? Arrays.toString((byte[]) v) : v);
    }
    return key;
  }
  
  /**
   * Matches rows by primary key: target rows missing from the source are deleted, differing rows updated and new ones
   * inserted, in one transaction.
   */
  public static void mergeTable(Connection source, Connection target, TableProperties table) throws SQLException
  {
    List<String> columns = table.getColumns();
    List<String> keyColumns = table.getPrimaryKey();
    List<Integer> keyIndexes = new ArrayList<Integer>();
    List<String> valueColumns = new ArrayList<String>();
    List<Integer> valueIndexes = new ArrayList<Integer>();
    
    for (int i = 0; i < columns.size(); i++)
    {
      if (keyColumns.contains(columns.get(i)))
      {
        keyIndexes.add(i);
      }
      else
      {
        valueColumns.add(columns.get(i));
        valueIndexes.add(i);
      }
    }
    
    if (keyIndexes.size() != keyColumns.size() || keyIndexes.isEmpty())
    {
      copyTable(source, target, table);
      return;
    }
    
    int[][] types = new int[1][];
    Map<List<Object>, List<Object>> targetRows = readRows(target, table, keyIndexes, types);
    Map<List<Object>, List<Object>> sourceRows = readRows(source, table, keyIndexes, types);
    
    String name = tableName(target, table.getName());
    String where = columnList(target, keyColumns, " = ?", " AND ");
    
    boolean autoCommit = target.getAutoCommit();
    target.setAutoCommit(false);
    
    PreparedStatement delete = target.prepareStatement("DELETE FROM " + name + " WHERE " + where);
    PreparedStatement insert = target.prepareStatement("INSERT INTO " + name + " (" + columnList(target, columns, "", ", ") + ") VALUES (" + placeholders(columns.size()) + ")");
    PreparedStatement update = valueColumns.isEmpty() ? null : target.prepareStatement("UPDATE " + name + " SET " + columnList(target, valueColumns, " = ?", ", ") + " WHERE " + where);
    
    try
    {
      int deletes = 0, inserts = 0, updates = 0;
      
      for (Map.Entry<List<Object>, List<Object>> entry : targetRows.entrySet())
      {
        if (!sourceRows.containsKey(entry.getKey()))
        {
          int p = 1;
          for (int i : keyIndexes)
          {
            setValue(delete, p++, entry.getValue().get(i), types[0][i]);
          }
          delete.addBatch();
          flush(delete, ++deletes);
        }
      }
      finish(delete, deletes);
      
      for (Map.Entry<List<Object>, List<Object>> entry : sourceRows.entrySet())
      {
        List<Object> row = entry.getValue();
        List<Object> old = targetRows.get(entry.getKey());
        
        if (old == null)
        {
          for (int i = 0; i < row.size(); i++)
          {
            setValue(insert, i + 1, row.get(i), types[0][i]);
          }
          insert.addBatch();
          flush(insert, ++inserts);
        }
        else if (update != null)
        {
          boolean same = true;
          for (int i : valueIndexes)
          {
            same &= equal(row.get(i), old.get(i));
          }
          if (same)
          {
            continue;
          }
          int p = 1;
          for (int i : valueIndexes)
          {
            setValue(update, p++, row.get(i), types[0][i]);
          }
          for (int i : keyIndexes)
          {
            setValue(update, p++, row.get(i), types[0][i]);
          }
          update.addBatch();
          flush(update, ++updates);
        }
      }
      finish(insert, inserts);
      finish(update, updates);
      
      target.commit();
    }
    catch (SQLException ex)
    {
      target.rollback();
      throw ex;
    }
    finally
    {
      Resources.close(delete);
      Resources.close(insert);
      Resources.close(update);
      target.setAutoCommit(autoCommit);
    }
  }
}
