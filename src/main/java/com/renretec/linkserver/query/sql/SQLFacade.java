package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.query.sql.model.SelectStatement;
import com.renretec.linkserver.query.sql.model.Statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Encapsulates the details of SQL query execution and results processing.
 * Other classes of this package are auxiliary.
 */
public abstract class SQLFacade {

  public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
  public static final String PARENT_ID_COLUMN = "PARENT_ID";
  public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";

  /**
   * Simple shorthand for {@code executeSQLSelect(sql, null, null, callerController)}
   * 
   * @param sql
   * @param callerController 
   * @return data table with the result
   * @throws ContextException
   * @throws SQLException
   * @throws SyntaxErrorException
   * @see #executeSQLSelect(String, SQLWarnings, TableFormat,
   *      CallerController, Object[])
   */
  public static DataTable executeSQLSelect(String sql, CallerController callerController) throws ContextException, SQLException, SyntaxErrorException {
    return executeSQLSelect(sql, null, null, callerController);
  }

  /**
   * Executes a SQL select and returns its complete result as a data table.
   * Timing information is reported to the warnings object.
   * 
   * @param sql
   * @param warnings
   *          - warnings collector, or null if you need no warnings
   * @param outputFormat
   *          - desired format of output or null if you need result converted
   *          automatically
   * @param callerController 
   * @param params
   *          - query parameters passed to the executor
   * @return the prepared data table with formatted results
   * @throws SQLException
   * @throws SyntaxErrorException
   * @throws ContextException
   * @see SQLWarnings
   */
  public static DataTable executeSQLSelect(String sql, SQLWarnings warnings, TableFormat outputFormat, CallerController callerController, Object... params) throws ContextException, SQLException, SyntaxErrorException {
    if (warnings == null) {
      warnings = new SQLWarnings();
    }

    long startTime = System.currentTimeMillis();
    SelectStatement selectStatement = createSelectStatement(sql, callerController);
    warnings.addWarning("Parsed query in " + (System.currentTimeMillis() - startTime) + " ms");
    
    Executor exec = createExecutor(warnings, selectStatement);

    Connection conn = null;
    ResultSet rs = null;
    try {

      DataSource ds = SQLSubsystem.getDataSource();

      conn = ds.getConnection();
      rs = exec.executeQuery(callerController, conn, params);
      startTime = System.currentTimeMillis();
      DataTable dataTable = DataTableWrapper.wrap(selectStatement, rs, exec.getDataCache(), warnings, callerController);
      warnings.addWarning("Converted query results to data table in " + (System.currentTimeMillis() - startTime) + " ms");
      
      // The result set is closed once the data table is built; cleanup closes it again in the
      // finally block.
      rs.close();
      
      if (outputFormat == null)
        return dataTable;
      
      startTime = System.currentTimeMillis();
      DataTable res = convertToOutputFormat(outputFormat, dataTable);
      warnings.addWarning("Converted results to required output format in " + (System.currentTimeMillis() - startTime) + " ms");
      return res;
    } finally {
      // Runs on success and failure alike and drops the executor's temporary tables before the
      // connection closes.
      cleanup(conn, exec, rs);

    }
  }

  private static DataTable convertToOutputFormat(TableFormat outputFormat, DataTable source) {

    TableFormat newFormat = outputFormat.clone();
    
    for (FieldFormat newFf : newFormat) {
      
      // Fields that already define selection values keep them; only fields without any inherit
      // description and values from the result.
      if (newFf.getSelectionValues() != null && newFf.getSelectionValues().size() > 0)
        continue;
      
      FieldFormat origFf = source.getFormat(newFf.getName());
      
      if (origFf != null) {
        
        if (!newFf.hasDescription())
          newFf.setDescription(origFf.getDescription());
        
        if (origFf.getSelectionValues() != null)
          for (Object value : origFf.getSelectionValues().keySet()) {
            
            // Each value goes through its string form so it is converted to the output field's
            // type.
            newFf.addSelectionValue(newFf.valueFromString(origFf.valueToString(value)), origFf.getSelectionValues().get(value).toString());
            
          }

      }
      
    }
    
    // Result fields missing from the requested format are appended, so no column is lost.
    for (FieldFormat origFf : source.getFormat()) {
      if (!newFormat.hasField(origFf.getName()))
        newFormat.addField(origFf);
    }

    
    DataTable converted = new DataTable(newFormat);
    
    DataTableReplication.copy(source, converted, true, true, true);

    return converted;
    
  }
  
  /**
   * Executes a SQL select and returns a {@link QueryResult} holding the open
   * connection, executor and result set. The caller must close it when done.
   * 
   * @param sql
   * @param warnings
   * @param callerController 
   * @param params
   * @return the query result
   * @throws SQLException
   */
  public static QueryResult executeSelect(String sql, SQLWarnings warnings, CallerController callerController, Object... params) throws ContextException, SQLException, SyntaxErrorException {

    SelectStatement selectStatement = createSelectStatement(sql, callerController);
    Executor exec = createExecutor(warnings, selectStatement);

    Connection conn = null;
    ResultSet rs = null;
    try {

      DataSource ds = SQLSubsystem.getDataSource();

      conn = ds.getConnection();
      rs = exec.executeQuery(callerController, conn, params);

      // Ownership of the connection, executor and result set passes to the returned object; the
      // caller must close it.
      return new QueryResult(conn, exec, rs);

    } catch (Exception ex) {
      
      // On failure nothing is handed out, so resources are released here; non-SQL exceptions are
      // wrapped in SQLException.
      cleanup(conn, exec, rs);
      
      throw (ex instanceof SQLException) ? ((SQLException) ex) : new SQLException(ex);
    }

    // cleanup method for this query will be invoked externally
    // by the invoker of this source
  }

  /**
   * Calls the {@link #cleanup(Connection, Executor, ResultSet, boolean)} method
   * with drop tables flag set to <code>true</code>.
   * @param connection 
   * @param executor 
   * @param resultSet 
   * @throws SQLException 
   */
  public static void cleanup(Connection connection, Executor executor, ResultSet resultSet) throws SQLException {

    cleanup(connection, executor, resultSet, true);

  }

  /**
   * Drops or clears the executor's tables and closes resources.
   * @param connection 
   * @param executor 
   * @param resultSet 
   * @param drop 
   * @throws SQLException 
   */
  public static void cleanup(Connection connection, Executor executor, ResultSet resultSet, boolean drop) throws SQLException {

    try {
      // Tables can only be dropped or cleared with a live connection.
      if (executor != null && connection != null) {
        if (drop)
          executor.dropTables(connection);
        else
          executor.clearTables(connection);
      }
    } finally {
      // The result set and connection are closed even when dropping or clearing the tables throws.
      if (resultSet != null)
        resultSet.close();

      if (connection != null)
        connection.close();
    }
  }

  public static SelectStatement createSelectStatement(String sql, CallerController callerController) throws SyntaxErrorException, SQLException {
    Logger.getLogger("ag.queries").debug("Parsing statement: " + sql);

    Statement statement = Parser.parse(sql, callerController);

    if (!(statement instanceof SelectStatement))
      throw new IllegalArgumentException("Not a SQL select");

    return (SelectStatement) statement;
  }

  public static Executor createExecutor(SQLWarnings warnings, SelectStatement selectStatement) {
    
    Executor exec = Executor.createExecutorFor(selectStatement);

    if (warnings != null)
      exec.setWarnings(warnings);

    return exec;
    
  }

  /**
   * Unwraps the data table via {@link DataTableWrapper}.
   * 
   * @param data
   * @param callerController 
   * @throws ContextException
   */
  public static void absorbData(DataTable data, CallerController callerController) throws ContextException {
    DataTableWrapper.unwrap(data, callerController);
  }
}
