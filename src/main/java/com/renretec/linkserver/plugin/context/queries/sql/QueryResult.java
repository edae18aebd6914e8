/*
 * Keeps the connection, executor and result set of an open query together, so the caller can read
 * the ResultSet and then release all three through SQLFacade.cleanup.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryResult
{
    private ResultSet resultSet;
    private Executor executor;
    private Connection connection;
    
    QueryResult(Connection connection, Executor executor, ResultSet resultSet)
    {
        this.connection = connection;
        this.executor = executor;
        this.resultSet = resultSet;
    }
    
    public void close() throws SQLException
    {
        // Drops the executor's tables, then closes the result set and connection. Nulling the
        // fields afterwards makes a later finalize pass nulls, which cleanup skips.
        SQLFacade.cleanup(connection, executor, resultSet, null);
        connection = null;
        executor = null;
        resultSet = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            SQLFacade.cleanup(connection, executor, resultSet, null);
        }
        catch(Exception ex)
        {
            // Cleanup errors are only logged, so super.finalize still runs.
            Log.QUERIES.info("Error during automatic query result cleanup", ex);
        }
        
        super.finalize();
    }

    public ResultSet getResultSet()
    {
        return resultSet;
    }
}
