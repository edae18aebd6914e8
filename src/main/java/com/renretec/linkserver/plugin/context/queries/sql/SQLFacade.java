package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Facade for complete execution of SQL scripts
 *
 */
public abstract class SQLFacade {

    /**
     * Service column names. The parser excludes names ending with these from unqualified member
     * column rewriting.
     */
    public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
    public static final String PARENT_ID_COLUMN = "PARENT_ID";
    public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";
    
    /**
     * Executes given sql script and returns {@link DataTable}.
     *
     * @param sql             raw sql string.
     * @param manager your instance of {@link ContextManager}
     * @param callerController caller controller
     * @return data table instance
     * @throws ContextException    if there are errors during select execution to the context
     * @throws SQLException        if there are errors during select execution to the database
     * @throws SyntaxErrorException if given sql is incorrect from grammatical point of view
     */
    public static DataTable executeSQLSelect(String sql, ContextManager manager, CallerController callerController)
            throws ContextException, SQLException, SyntaxErrorException{
        return executeSQLSelect(sql, null, null, manager, callerController);
    }

    /**
     * Executes given sql script and returns {@link DataTable}.
     *
     * @param sql             raw sql string.
     * @param warnings        optional argument to return some warnings occurred and basic statistics.
     * @param outputFormat    if your expected output format of the result differs from the standard one to choose types, descriptions, selection field values, etc.
     * @param manager your instance of {@link ContextManager}
     * @param callerController caller controller
     * @param params          customized list of statements' parameters, optional.
     * @return data table instance
     * @throws ContextException    if there are errors during select execution to the context
     * @throws SQLException        if there are errors during select execution to the database
     * @throws SyntaxErrorException if given sql is incorrect from grammatical point of view
     */
    public static DataTable executeSQLSelect(String sql, SQLWarnings warnings, TableFormat outputFormat, ContextManager manager, CallerController callerController, Object... params)
            throws ContextException, SQLException, SyntaxErrorException{
        // A local collector is created so timing warnings can always be recorded, even when the
        // caller passes none.
        if(warnings == null){
            warnings = new SQLWarnings();
        }

        long overallStartTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();
        SelectStatement selectStatement = createSelectStatement(sql, callerController);
        warnings.addWarning("Parsed query in " + (System.currentTimeMillis() - startTime) + " ms");

        Executor exec = createExecutor(warnings, selectStatement);        

        Connection conn = null;
        ResultSet rs = null;
        DataTable res;
        try {
            DataSource ds = SQLSubsystem.getDataSource();
            conn = ds.getConnection();
            rs = exec.executeQuery(manager, callerController,conn, params);

            startTime = System.currentTimeMillis();
            DataTable dataTable = DataTableWrapper.wrap(selectStatement, rs, exec.getDataCache(), warnings, callerController);
            warnings.addWarning("Converted query results to data table in " + (System.currentTimeMillis() - startTime) + " ms");

            // Closed early because the data has already been copied into the data table; cleanup
            // skips a result set that is already closed.
            rs.close();

            if(outputFormat == null){
                // Returning here still runs cleanup in the finally block, but it skips the total
                // time warning.
                return dataTable;
            }

            startTime = System.currentTimeMillis();
            res = convertToOutputFormat(outputFormat, dataTable);
            warnings.addWarning("Converted results to required output format in "+(System.currentTimeMillis() - startTime)+" ms");
        } finally {
            // Temporary tables are dropped and the connection is closed on both success and
            // failure.
            cleanup(conn, exec, rs, warnings);
        }
        warnings.addWarning("Total query execution time is "+(System.currentTimeMillis() - overallStartTime)+" ms");
        return res;
    }

    /**
     * Output format fields take over descriptions and selection values from the query result when
     * they lack their own, and result fields missing from the output format are appended.
     */
    private static DataTable convertToOutputFormat(TableFormat outputFormat, DataTable source){
        TableFormat newFormat = outputFormat.clone();
        for (FieldFormat newFf : newFormat) {
            FieldFormat origFf = source.getFormat(newFf.getName());
            if(origFf != null){
                if(!newFf.hasDescription()){
                    newFf.setDescription(origFf.getDescription());
                }
                if(origFf.hasSelectionValues() && !newFf.hasSelectionValues()){
                    for (Object value : origFf.getSelectionValues().keySet()) {
                        // Selection keys are converted through their string form so that they
                        // match the output field's type.
                        newFf.addSelectionValue(newFf.valueFromString(origFf.valueToString(value)), origFf.getSelectionValues().get(value).toString());
                    }
                }
            }
        }
        for (FieldFormat origFf : source.getFormat()){
            if(!newFormat.hasField(origFf.getName())){
                newFormat.addField(origFf);
            }
        }

        DataTable converted = new DataTable(newFormat);
        DataTableReplication.copy(source, converted, true, true, true);
        return converted;
    }

    /**
     * Executes given sql script and returns {@link QueryResult}.
     *
     * @param sql             raw sql string.
     * @param warnings        optional argument to return some warnings occurred and basic statistics.
     * @param manager your instance of {@link ContextManager}
     * @param callerController caller controller
     * @param params          customized list of statements' parameters, optional.
     * @return query result holding the result set of the given statement
     * @throws ContextException    if there are errors during select execution to the context
     * @throws SQLException        if there are errors during select execution to the database
     * @throws SyntaxErrorException if given sql is incorrect from grammatical point of view
     */
    public static QueryResult executeSelect(String sql, SQLWarnings warnings, ContextManager manager, CallerController callerController,  Object... params)
            throws ContextException, SQLException, SyntaxErrorException{

        SelectStatement selectStatement = createSelectStatement(sql, callerController);

        Executor exec = createExecutor(warnings, selectStatement);

        Connection conn = null;
        ResultSet rs = null;

        try
        {
            DataSource ds = SQLSubsystem.getDataSource();
            conn = ds.getConnection();
            rs = exec.executeQuery(manager, callerController, conn, params);
            
            // Ownership of the connection, executor and result set passes to the QueryResult, and
            // the caller must close it.
            return new QueryResult(conn, exec, rs);
        }
        catch(Exception ex)
        {
            // On failure everything is released here, and any exception that is not already an
            // SQLException is wrapped in one.
            cleanup(conn, exec, rs, warnings);
        
            throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
        }
    }
    
    

    public static void cleanup(Connection connection, Executor executor, ResultSet resultSet, SQLWarnings warnings) throws SQLException{
            long startTime = System.currentTimeMillis();
            try{
                // Tables are dropped only when a connection is available; the result set and
                // connection are closed in finally even if dropping fails.
                if (executor != null && connection != null) {
                    executor.dropTables(connection);
                }
            }
            finally{
            if(resultSet != null && !resultSet.isClosed()){
                resultSet.close();
            }
            if(connection != null){
                connection.close();
            }
            }
            if(warnings != null){
                warnings.addWarning("Deleted temporary tables in "+(System.currentTimeMillis() - startTime)+" ms");
            }
    }

    /**
     * Creates a select statement form the given sql string. executeSQLSelect does the same automatically
     *
     * @param sql             raw sql string.
     * @param callerController caller controller
     * @return {@link SelectStatement} instance
     * @throws SyntaxErrorException if there are errors
     */
    public static SelectStatement createSelectStatement(String sql, CallerController callerController) throws SyntaxErrorException, SQLException {
        // parsing
        Log.QUERIES.debug("Parsing statement: " + sql);
        Statement statement = Parser.parse(sql, callerController);
        // Anything other than a SELECT is rejected with IllegalArgumentException, not with
        // SyntaxErrorException.
        if (!(statement instanceof SelectStatement)) {
            throw new IllegalArgumentException("Not a SQL select");
        }
        return (SelectStatement) statement;
    }

    /**
     * Creates an executor for the given select statement. executeSQLSelect does the same automatically
     *
     * @param selectStatement {@link SelectStatement} instance
     * @param warnings        optional argument to return some warnings occurred and basic statistics.
     * @return {@link Executor} instance
     */
    public static Executor createExecutor(SQLWarnings warnings, SelectStatement selectStatement) {
        Executor exec = Executor.createExecutorFor(selectStatement);

        if(warnings != null){
            exec.setWarnings(warnings);
        }
        return exec;
    }

    /**
     * Absorbs data from the specified data table into the contexts.
     * @param data data to absorb.
     * @param callerController caller controller
     * @param contextManager context manager
     * @throws ContextException on context errors
     */
    public static void absorbData(DataTable data, ContextManager contextManager, CallerController callerController) throws ContextException {
        DataTableWrapper.unwrap(data, contextManager, callerController);
    }



}
