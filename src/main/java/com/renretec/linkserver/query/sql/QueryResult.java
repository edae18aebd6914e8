package com.renretec.linkserver.query.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Class for providing access to any generic SQL query result <br>
 * You should call <code>close()</code> method when done.
 */
public class QueryResult {
  private ResultSet resultSet;
  private Executor executor;
  private Connection connection;

  /**
   * Constructor. It is unwise to call it from customer's code
   * 
   * @param connection
   * @param executor
   * @param resultSet
   */
  QueryResult(Connection connection, Executor executor, ResultSet resultSet) {
    this.connection = connection;
    this.executor = executor;
    this.resultSet = resultSet;
  }

  /**
   * Closes all result's resources
   * 
   * @throws SQLException
   */
  public void close() throws SQLException {
    // Tables are dropped as well, because the three-argument cleanup passes drop as true.
    SQLFacade.cleanup(this.connection, this.executor, this.resultSet);
    this.connection = null;
    this.executor = null;
    this.resultSet = null;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Backup for callers that never call close(); after close() all fields are null so this does
      // nothing. Errors are only logged so finalization cannot fail.
      SQLFacade.cleanup(this.connection, this.executor, this.resultSet);
    } catch (Exception e) {
      Logger.getLogger("ag.queries").info("Error during automatic query result cleanup", e);
    }

    super.finalize();
  }

  /**
   * @return the resultSet
   */
  public ResultSet getResultSet() {
    return this.resultSet;
  }
}
