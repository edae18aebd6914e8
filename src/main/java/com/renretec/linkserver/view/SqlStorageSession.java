/*
 * Holds the state of one open relational view and releases its JDBC resources exactly once.
 * Callers fill it through setters after a result set is opened, and read and cache per-column
 * metadata while working with it. The work ends with close, which walks from the result set to its
 * statement and connection so that all three are released together.
 */
package com.renretec.linkserver.view;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.view.StorageSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * An open view over a relational table: the table and view it shows, the columns asked for, the
 * result set read through it and the column metadata learned while working with it. Closing it
 * closes the result set, its statement and connection.
 */
public class SqlStorageSession implements StorageSession
{
  private String table;
  private String view;
  private DataTable viewColumns;
  /**
   * The only handle the session keeps on the statement and connection; close reaches both through
   * it, so a session whose result set was never set releases nothing.
   */
  private ResultSet resultSet;
  /**
   * Locked on the map itself rather than on the session, so metadata reads and writes never wait
   * for a close that holds the session's monitor.
   */
  private final Map<String, ColumnMetaData> columnMetaData = new HashMap<String, ColumnMetaData>();
  private boolean closed;
  
  public String getTable()
  {
    return table;
  }
  
  public void setTable(String table)
  {
    this.table = table;
  }
  
  public String getView()
  {
    return view;
  }
  
  public void setView(String view)
  {
    this.view = view;
  }
  
  public DataTable getViewColumns()
  {
    return viewColumns;
  }
  
  public void setViewColumns(DataTable viewColumns)
  {
    this.viewColumns = viewColumns;
  }
  
  public ResultSet getResultSet()
  {
    return resultSet;
  }
  
  public void setResultSet(ResultSet resultSet)
  {
    this.resultSet = resultSet;
  }
  
  public ColumnMetaData getColumnMetaData(String column)
  {
    synchronized (columnMetaData)
    {
      return columnMetaData.get(column);
    }
  }
  
  public void setColumnMetaData(String column, ColumnMetaData metaData)
  {
    synchronized (columnMetaData)
    {
      columnMetaData.put(column, metaData);
    }
  }
  
  public synchronized void close()
  {
    // The flag is set before any JDBC call, so a second call returns at once even when the first
    // one failed part way.
    if (closed)
    {
      return;
    }
    closed = true;
    
    if (resultSet == null)
    {
      return;
    }
    
    try
    {
      // Statement and connection are fetched before the result set is closed, because most calls
      // on a closed ResultSet throw SQLException.
      Statement statement = resultSet.getStatement();
      Connection connection = statement != null ? statement.getConnection() : null;
      resultSet.close();
      if (statement != null)
      {
        statement.close();
      }
      if (connection != null)
      {
        connection.close();
      }
    }
    catch (SQLException ex)
    {
      // The first SQLException ends the sequence and is only logged, not rethrown; the session
      // stays marked closed, so a later close does not try again.
      Log.VIEW.warn("Error closing view of table '" + table + "'", ex);
    }
  }
}
