/*
 * Exposes a JDBC database as a device whose variables are named SQL queries. Connection settings
 * and a user-edited query table are stored as device context variables by setupDeviceContext.
 * connect opens one shared Connection from those settings. readVariableDefinitions runs each read
 * query once to derive a variable format; later reads run it again, and writes run the matching
 * write query. Query text can first be evaluated as an expression. The executeQuery function runs
 * arbitrary SQL. setupDeviceContext and connect must run before any read, write or function call,
 * because they create the evaluator and the connection.
 */
package com.renretec.linkserver.plugin.device.database;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.dao.DataTableSqlHelper;
import com.renretec.linkserver.event.EventHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DatabaseDeviceDriver extends AbstractDeviceDriver 
{
	private static final String V_DATABASE = "database";
	private static final String V_QUERIES = "queries";

  private static final String F_EXECUTE_QUERY = "executeQuery"; 

	/**
	 * Field names of each row in the queries table; readQuery and writeQuery hold SQL, or
	 * expression text that yields SQL when expressions is true.
	 */
	private static final String VF_QUERIES_NAME = "name";
  private static final String VF_QUERIES_EXPRESSIONS = "expressions";
  private static final String VF_QUERIES_READ_QUERY = "readQuery";
  private static final String VF_QUERIES_WRITE_QUERY = "writeQuery";
  
  private static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  private static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";
  private static final String VF_CONNECTION_PROPERTIES_URL = "url";
  
  /**
   * Input fields of executeQuery: the SQL text, and whether to run it as an update returning a row
   * count instead of a result table.
   */
  private static final String FIF_EXECUTE_QUERY_QUERY = "query";
  private static final String FIF_EXECUTE_QUERY_UPDATE = "update";
  
  /**
   * Holds a single record, which connect reads through rec(); fields are added in the static
   * block.
   */
  private static TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
  
  private static TableFormat VFT_QUERIES;
  private static TableFormat VFT_DATABASE;

  private final static TableFormat FIFT_EXECUTE_QUERY = new TableFormat(1, 1);
  
  /**
   * Builds every table format once at class load; display texts come from the resource bundles,
   * and the bracketed strings give each field's name, type and options.
   */
  static
  {
    // addSelectionValue offers the JDBC URL templates below as choices for the url field.
    FieldFormat urlField = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_URL + "><S><F=E><D=" + Lres.get().getString("databaseUrl")+ ">");
    urlField.addSelectionValue("jdbc:mysql://host[:port]/database");
    urlField.addSelectionValue("jdbc:sqlserver://serverName[\\instanceName][:port]");
    urlField.addSelectionValue("jdbc:oracle:thin:@host[:port]:database");
    urlField.addSelectionValue("jdbc:postgresql://host[:port]/database");
    VFT_CONNECTION_PROPERTIES.addField(urlField);
  	VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_USERNAME + "><S><D=" + Lres.get().getString("databaseUsername") + ">"); 
  	VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Lres.get().getString("databasePassword") + "><E=" + "password" + ">"); 
  	
  	VFT_QUERIES = new TableFormat(true);
  	// The query name becomes a variable name in readVariableDefinitions and is the key
  	// getQueryRecord selects on, hence the name validators.
  	FieldFormat<String> nameField = FieldFormat.create("<" + VF_QUERIES_NAME + "><S><D=" + Cres.get().getString("name") + ">");
	nameField.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
	nameField.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
	VFT_QUERIES.addField(nameField);
	FieldFormat<String> descriptionField = FieldFormat.create("<" + "description" + "><S><D=" + Cres.get().getString("description") + ">");
	// Bounds the description with LimitsValidator(1, 200); the description becomes the query
	// variable's description.
	descriptionField.getValidators().add(new LimitsValidator(1, 200));
	descriptionField.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
	VFT_QUERIES.addField(descriptionField);

	// When true, readQuery and writeQuery are evaluated by queryTextEvaluator before being sent to
	// the database.
	VFT_QUERIES.addField("<" + VF_QUERIES_EXPRESSIONS + "><B><D=" + Lres.get().getString("expressions") + "><H=" + Lres.get().getString("expressionsHelp") + ">");
	VFT_QUERIES.addField("<" + VF_QUERIES_READ_QUERY + "><S><D=" + Lres.get().getString("readQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
  	VFT_QUERIES.addField("<" + VF_QUERIES_WRITE_QUERY + "><S><D=" + Lres.get().getString("writeQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
  	
  	// Field order matters: readVariableValue fills these four string fields positionally with
  	// addString, so reordering them here would misplace the metadata values.
  	VFT_DATABASE = new TableFormat(1, 1);
  	VFT_DATABASE.addField("<databaseName><S><D=" + Lres.get().getString("databaseName") + ">"); 
  	VFT_DATABASE.addField("<databaseVersion><S><D=" + Lres.get().getString("databaseVersion") + ">"); 
  	VFT_DATABASE.addField("<driverName><S><D=" + Lres.get().getString("driverName") + ">"); 
  	VFT_DATABASE.addField("<driverVersion><S><D=" + Lres.get().getString("driverVersion") + ">"); 

  	// Input format of executeQuery; readFunctionDefinitions publishes it with no output format
  	// because the result shape depends on the query.
  	FieldFormat queryField = FieldFormat.create("<" + FIF_EXECUTE_QUERY_QUERY + "><S><D=" + Lsres.get().getString("sqlQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
  	FIFT_EXECUTE_QUERY.addField(queryField);
  	FIFT_EXECUTE_QUERY.addField("<" + FIF_EXECUTE_QUERY_UPDATE + "><B><D=" + Lsres.get().getString("sqlUpdateQuery") + ">"); 
  }
  	    
  public static final String DEVICE_TYPE = "database";
  
  /**
   * Opened by connect, closed by disconnect, and shared by every read, write and function call.
   */
  private Connection connection;
  
  /**
   * Created in setupDeviceContext and shared by all query evaluations; a default table set by
   * writeVariableValue is never reset in this class, so it stays in effect for later evaluations.
   */
  private Evaluator queryTextEvaluator;

  public DatabaseDeviceDriver()
	{
		// Passes the driver's display text and the connection properties format to the base
		// driver.
		super(Lres.get().getString("sqlDatabase"), VFT_CONNECTION_PROPERTIES);
	}
	
	@Override
	public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
	{
		// Uses the device context's caller controller, so expressions in query text are evaluated
		// with that caller's rights.
		queryTextEvaluator = new Evaluator(LinkServer.getContextManager(), deviceContext.getCallerController());
	  
		deviceContext.setDefaultSynchronizationPeriod(60000L);

		// Readable and writable, with writes limited to manager permissions; connect reads url,
		// username and password from its single record.
		VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_database");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);

    vd = new VariableDefinition(V_QUERIES, VFT_QUERIES, true, true, Lres.get().getString("queries"), "access");
    vd.setIconId("st_queries");
		vd.setHelpId("ls_drivers_database");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
		super.setupDeviceContext(deviceContext);
		
		deviceContext.setDeviceType(DEVICE_TYPE);
	}
	
	@Override
	public void connect() throws DeviceException
	{
		try
		{
	    // Read through the server caller controller, not the device context's caller.
	    DataRecord connProps = getDeviceContext().getVariable("connectionProperties", LinkServer.getCallerController()).rec();
			String url = connProps.getString(VF_CONNECTION_PROPERTIES_URL);
			String username = connProps.getString(VF_CONNECTION_PROPERTIES_USERNAME);
			String password = connProps.getString(VF_CONNECTION_PROPERTIES_PASSWORD);

			// DriverManager picks the JDBC driver by URL prefix; an SQLException here ends up
			// wrapped as a DeviceException below, and super.connect is then skipped.
			connection = DriverManager.getConnection(url, username, password);
			
			super.connect();
		}
		catch (DeviceException ex)
		{
			// Rethrown unchanged so a DeviceException is not wrapped a second time.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new DeviceException(ex);
		}
	}
	
	private DataRecord getQueryRecord(String name) throws ContextException
	{
		// Returns the queries row whose name equals the given variable name; renaming a query row
		// changes which variable it serves.
		return getDeviceContext().getVariable(V_QUERIES, LinkServer.getCallerController()).select(VF_QUERIES_NAME, name);
	}
	
	public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
	{
		try
		{
			if (connection.isClosed())
				throw new DisconnectionException(Cres.get().getString("disconnected"));
			
			List<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
			
			// Metadata variable: readable, not writable, filled from DatabaseMetaData in
			// readVariableValue.
			definitions.add(new VariableDefinition(V_DATABASE, VFT_DATABASE, true, false, Lres.get().getString("databaseStats"), "remote"));
			for (DataRecord rec : getDeviceContext().getVariable(V_QUERIES, LinkServer.getCallerController()))
			{
				boolean expression = rec.getBoolean(VF_QUERIES_EXPRESSIONS);  
				
				String readQuerySource = rec.getString(VF_QUERIES_READ_QUERY);
				String readQuery = expression ? queryTextEvaluator.evaluateToString(new Expression(readQuerySource)) : readQuerySource;  
				ResultSet rs = null;
				PreparedStatement stmt = null;
				TableFormat tf;
				try
				{
					// The read query is really executed here, only to derive the variable's table
					// format from the result set; this happens each time definitions are read.
					stmt = connection.prepareStatement(readQuery);
					rs = stmt.executeQuery();
					
					tf = DataTableSqlHelper.createTableFormat(rs, getDeviceContext().getCallerController());
				} catch (Exception ex) {
					// A failing query is reported as an event and gets no variable
					String msg = MessageFormat.format(Lres.get().getString("errExecutingQuery"), readQuery);
					msg += ex.getMessage();
					EventHelper.fireInfoEvent(getDeviceContext(), 4, msg);
					// The finally block still closes the result set and statement before moving on
					// to the next query row.
					continue;
				} finally {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				}
				
				// Writable only when a write query is given; an empty writeQuery has length 0, so
				// that variable is read-only.
				VariableDefinition vd = new VariableDefinition(rec.getString(VF_QUERIES_NAME), tf, true, rec.getString(VF_QUERIES_WRITE_QUERY).length() > 0, rec.getString("description"), "remote");
				definitions.add(vd);
			}
			return definitions;
		} catch (ContextException ex) {
			// ContextException passes through; any other failure, a closed connection included, is
			// wrapped as DeviceException.
			throw ex;
		} catch (Exception ex) {
			throw new DeviceException(ex);
		}
	}

  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
	  return Collections.singletonList(new FunctionDefinition(F_EXECUTE_QUERY, FIFT_EXECUTE_QUERY, null, Lsres.get().getString("sqlExecuteQuery"), "remote"));
  }	
	
	public DataTable readVariableValue(VariableDefinition vd) throws DeviceException
	{
		try
		{
			if (connection.isClosed())
				throw new DisconnectionException(Cres.get().getString("disconnected"));

			// The metadata variable has no query row; every other name is looked up in the queries
			// table.
			if (vd.getName().equals(V_DATABASE))
			{
				DatabaseMetaData md = connection.getMetaData();
				
				DataRecord rec = new DataRecord(vd.getFormat());
				rec.addString(md.getDatabaseProductName());
				rec.addString(md.getDatabaseProductVersion());
				rec.addString(md.getDriverName());
				rec.addString(md.getDriverVersion());
				return rec.wrap();
			} else
			{
				DataRecord queryRecord = getQueryRecord(vd.getName());
				
				boolean expressions = queryRecord.getBoolean(VF_QUERIES_EXPRESSIONS);					
				String readQuerySource = queryRecord.getString(VF_QUERIES_READ_QUERY);
				// Re-evaluated on every read, so an expression can yield different SQL each time;
				// no default table is set on this path.
				String readQuery = expressions ? queryTextEvaluator.evaluateToString(new Expression(readQuerySource)) : readQuerySource;
				
				return executeNormalQuery(readQuery);
			}
		} catch (Exception ex) {
			throw new DeviceException(ex);
		}
	}
	
	/**
	 * Runs the query row's write query; the written value only reaches the SQL when expressions is
	 * true, through the evaluator's default table.
	 */
	public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
	{
		try
		{
			if (connection.isClosed())
				throw new DisconnectionException(Cres.get().getString("disconnected"));
			
			DataRecord queryRecord = getQueryRecord(vd.getName());
			
			boolean expressions = queryRecord.getBoolean(VF_QUERIES_EXPRESSIONS);					
			String writeQuerySource = queryRecord.getString(VF_QUERIES_WRITE_QUERY);
			String writeQuery;
			if (expressions)
			{
				// The written value is the default table for expressions in the query text
				queryTextEvaluator.getDefaultResolver().setDefaultTable(value);
				writeQuery = queryTextEvaluator.evaluateToString(new Expression(writeQuerySource));
			} else
				writeQuery = writeQuerySource;
			
			// The affected row count is discarded here.
			executeUpdateQuery(writeQuery);
			
		} catch (Exception ex) {
			throw new DeviceException(ex);
		}
	}
	
	@Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    // Any other function name is handed to the base driver.
    if (F_EXECUTE_QUERY.equals(fd.getName()))
    {
      try
      {
        String query = parameters.rec().getString(FIF_EXECUTE_QUERY_QUERY);
        boolean update = parameters.rec().getBoolean(FIF_EXECUTE_QUERY_UPDATE);
        // With update true, an UPDATE touching 3 rows returns a one-row table whose rows field is
        // 3; otherwise the query's result set is returned as a table.
        if (update)
        {
          int rows = executeUpdateQuery(query);
          return new DataRecord(new TableFormat(1, 1, "<rows><I><D=" + Lsres.get().getString("sqlAffectedRows") + ">"), new Object [] {rows}).wrap();
        }
        return executeNormalQuery(query);
      }
      catch (Exception ex)
      {
        // Every failure, SQL errors included, reaches the caller as a ContextException carrying
        // the original message.
        throw new ContextException(ex.getMessage(), ex);
      }
    }

    return super.executeFunction(fd, parameters);
  }
	
	@Override
	public void disconnect() throws DeviceException
	{
		try
		{
			// connection is null if connect never reached DriverManager; if close throws,
			// super.disconnect is not reached.
			if (connection != null)
				connection.close();
		} catch (Exception ex) {
			throw new DeviceException(ex);
		}
		
		super.disconnect();
	}
	
  /**
   * The nested finally blocks close the result set before the statement, even if wrap throws; wrap
   * must therefore read all rows before returning.
   */
  DataTable executeNormalQuery(String readQuery) throws SQLException
  {
    PreparedStatement stmt = connection.prepareStatement(readQuery);
    try
    {
      ResultSet rs = stmt.executeQuery();
      try
      {
        return DataTableSqlHelper.wrap(rs, getDeviceContext().getCallerController());
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      stmt.close();
    }
  }
  
  /**
   * Returns the row count reported by executeUpdate; the statement is closed even when the update
   * fails.
   */
  int executeUpdateQuery(String writeQuery) throws SQLException
  {
    PreparedStatement stmt = connection.prepareStatement(writeQuery);
    try
    {
      return stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }
}
