/*
 * Exposes a JDBC database as a device: connection settings and a table of named queries are kept
 * as context variables, connect opens one shared Connection through DriverManager, and each
 * configured query becomes a remote variable whose format and value come from running its read
 * query. During synchronization readVariableDefinitions runs every read query once and stores the
 * wrapped results in resultCache, so readVariableValue can answer from memory until the cache is
 * cleared at the start or finish of synchronization. Writes run the query's write statement, and
 * the executeQuery function runs caller-supplied SQL with bound parameters. The connection field
 * is shared by every method and is null before connect.
 */
package com.renretec.linkserver.plugin.device.database;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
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
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DataTableSqlHelper;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DatabaseDeviceDriver extends AbstractDeviceDriver
{
  public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.database";

  // Variables
  private static final String V_DATABASE = "database";
  public static final String V_QUERIES = "queries";

  // Functions
  private static final String F_EXECUTE_QUERY = "executeQuery";

  // Queries fields
  public static final String VF_QUERIES_NAME = "name";
  public static final String VF_QUERIES_DESCRIPTION = "description";
  /**
   * When this flag is true in a query row, the read and write query texts are evaluated as
   * expressions by queryTextEvaluator and the resulting string is sent as SQL; when false, the
   * text is sent unchanged.
   */
  private static final String VF_QUERIES_EXPRESSIONS = "expressions";
  public static final String VF_QUERIES_READ_QUERY = "readQuery";
  /**
   * A non-empty write query is what makes the generated variable writable in
   * readVariableDefinitions; an empty one leaves it read-only.
   */
  private static final String VF_QUERIES_WRITE_QUERY = "writeQuery";

  // Connection properties fields
  public static final String VF_CONNECTION_PROPERTIES_URL = "url";
  public static final String VF_CONNECTION_PROPERTIES_DRIVER_CLASS = "driverClass";
  public static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";
  public static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  /**
   * Nested table of property/value rows that connect copies into the JDBC Properties passed to
   * DriverManager.
   */
  public static final String VF_CONNECTION_PROPERTIES_ADDITIONAL = "additional";

  // executeQuery function fields
  private static final String FIF_EXECUTE_QUERY_QUERY = "query";
  private static final String FIF_EXECUTE_QUERY_UPDATE = "update";
  private static final String FIF_EXECUTE_QUERY_PARAMETERS = "parameters";

  private static final String FIELD_CONNECTION_PROPERTIES_ADDITIONAL_VALUE = "value";

  private static final String FIELD_CONNECTION_PROPERTIES_ADDITIONAL_PROPERTY = "property";

  /**
   * Row format for the additional connection properties; each row supplies one key and its value.
   */
  private static final TableFormat FORMAT_ADDITIONAL_PROPERTIES = new TableFormat();

  static
  {
    // Static initializers run in textual order, so this block fills FORMAT_ADDITIONAL_PROPERTIES
    // before the connection format below uses it for its default.
    FORMAT_ADDITIONAL_PROPERTIES.addField("<" + FIELD_CONNECTION_PROPERTIES_ADDITIONAL_PROPERTY + "><S><D=" + Cres.get().getString("property") + ">");
    FORMAT_ADDITIONAL_PROPERTIES.addField("<" + FIELD_CONNECTION_PROPERTIES_ADDITIONAL_VALUE + "><S><D=" + Cres.get().getString("value") + "><E=" + "textarea" + "><O=250>");
  }

  /**
   * Built as TableFormat(1, 1) and always read through rec(), so the connection settings are
   * handled as one record.
   */
  private static TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);

  static
  {
    // The selection values are URL templates offered to the user; placeholders such as host and
    // port must be replaced by real values, and a URL beginning with jdbc:sqlserver also changes
    // how executeNormalQuery prepares read queries.
    FieldFormat ff = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_URL + "><S><F=E><D=" + Lres.get().getString("databaseUrl") + ">");
    ff.addSelectionValue("jdbc:firebirdsql://host:port/database");
    ff.addSelectionValue("jdbc:db2://host:port/database");
    ff.addSelectionValue("jdbc:informix-sqli://host:port/database:INFORMIXSERVER=serverName");
    ff.addSelectionValue("jdbc:mysql://host[:port]/database");
    ff.addSelectionValue("jdbc:odbc:dataSourceName");
    ff.addSelectionValue("jdbc:oracle:thin:@host[:port]:database");
    ff.addSelectionValue("jdbc:postgresql://host[:port]/database");
    ff.addSelectionValue("jdbc:sqlserver://host[\\instanceName][:port]");
    ff.addSelectionValue("jdbc:sybase:Tds:host:port");
    VFT_CONNECTION_PROPERTIES.addField(ff);

    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_DRIVER_CLASS + "><S><D=" + Lres.get().getString("databaseDriver") + ">");
    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_USERNAME + "><S><D=" + Lres.get().getString("databaseUsername") + ">");
    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Lres.get().getString("databasePassword") + "><E=" + "password" + ">");

    ff = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_ADDITIONAL + "><T><D=" + Lres.get().getString("additionalProperties") + ">");
    // An empty table in the additional-properties format is the default, so connect iterates zero
    // rows when no extra properties were entered.
    ff.setDefault(new DataTable(FORMAT_ADDITIONAL_PROPERTIES));
    VFT_CONNECTION_PROPERTIES.addField(ff);
  }

  /**
   * One row per query definition; the name field selects the row in getQueryRecord and becomes the
   * name of the generated variable.
   */
  private static TableFormat VFT_QUERIES = new TableFormat(true);

  static
  {
    FieldFormat<String> ff = FieldFormat.create("<" + VF_QUERIES_NAME + "><S><D=" + Cres.get().getString("name") + ">");

    // The query name becomes a variable name, so it is checked with the same length and syntax
    // validators used for names.
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);

    VFT_QUERIES.addField(ff);

    ff = FieldFormat.create("<" + VF_QUERIES_DESCRIPTION + "><S><D=" + Cres.get().getString("description") + ">");

    // Description is checked with a LimitsValidator bounded by 1 and 200, plus the shared
    // description syntax check.
    ff.getValidators().add(new LimitsValidator(1, 200));
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);

    VFT_QUERIES.addField(ff);
    VFT_QUERIES.addField("<" + VF_QUERIES_EXPRESSIONS + "><B><D=" + Lres.get().getString("expressions") + "><H=" + Lres.get().getString("expressionsHelp") + ">");
    VFT_QUERIES.addField("<" + VF_QUERIES_READ_QUERY + "><S><D=" + Lres.get().getString("readQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
    VFT_QUERIES.addField("<" + VF_QUERIES_WRITE_QUERY + "><S><D=" + Lres.get().getString("writeQuery") + "><E=" + "text" + "><O=" + "sql" + ">");    
  }

  /**
   * Four string fields filled positionally by readVariableValue from DatabaseMetaData, in exactly
   * this order.
   */
  private static TableFormat VFT_DATABASE = new TableFormat(1, 1);

  static
  {
    VFT_DATABASE.addField("<databaseName><S><D=" + Lres.get().getString("databaseName") + ">");
    VFT_DATABASE.addField("<databaseVersion><S><D=" + Lres.get().getString("databaseVersion") + ">");
    VFT_DATABASE.addField("<driverName><S><D=" + Lres.get().getString("driverName") + ">");
    VFT_DATABASE.addField("<driverVersion><S><D=" + Lres.get().getString("driverVersion") + ">");
  }

  /**
   * executeQuery input: the SQL text, an update flag choosing executeUpdate over executeQuery, and
   * a parameters table whose values are flattened into positional bind parameters.
   */
  private static final TableFormat FIFT_EXECUTE_QUERY = new TableFormat(1, 1);

  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIF_EXECUTE_QUERY_QUERY + "><S><D=" + Lsres.get().getString("sqlQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
    FIFT_EXECUTE_QUERY.addField(ff);

    FIFT_EXECUTE_QUERY.addField("<" + FIF_EXECUTE_QUERY_UPDATE + "><B><D=" + Lsres.get().getString("sqlUpdateQuery") + ">");
    FIFT_EXECUTE_QUERY.addField("<" + FIF_EXECUTE_QUERY_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">");
  }

  public static final String DEVICE_TYPE = "database";

  /**
   * Opened by connect and used by every read, write and function call; disconnect closes it and
   * sets it back to null.
   */
  private Connection connection;

  /**
   * Created in setupDeviceContext, so that must run before any query with expressions is
   * evaluated; writeVariableValue sets its resolver's default table, and nothing in this class
   * resets it afterward.
   */
  private Evaluator queryTextEvaluator;

  /**
   * Maps a query variable name to the table read during the current synchronization; only
   * readVariableDefinitions fills it.
   */
  private final Map<String, DataTable> resultCache = new HashMap<String, DataTable>();

  public DatabaseDeviceDriver()
  {
    super(Lres.get().getString("sqlDatabase"), VFT_CONNECTION_PROPERTIES);
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // The evaluator uses the server context manager and this device context's caller controller,
    // so expressions are resolved with that controller's rights.
    queryTextEvaluator = new Evaluator(Server.getContextManager(), deviceContext.getCallerController());

    // 60000 ms, giving a default synchronization period of one minute.
    deviceContext.setDefaultSynchronizationPeriod(60000L);

    VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_database");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    deviceContext.addVariableDefinition(vd);

    // The query table gets the same write permissions as the connection settings, so only managers
    // can change which SQL the device runs.
    vd = new VariableDefinition(V_QUERIES, VFT_QUERIES, true, true, Lres.get().getString("queries"), "access");
    vd.setIconId("st_queries");
    vd.setHelpId("ls_drivers_database");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    deviceContext.addVariableDefinition(vd);

    // Both driver variables are added before the base setup runs, and the device type is set only
    // after it.
    super.setupDeviceContext(deviceContext);

    deviceContext.setDeviceType(DEVICE_TYPE);
  }

  @Override
  public void startSynchronization() throws DeviceException
  {
    // Clearing here ensures results from an earlier cycle are never served in the new one.
    resultCache.clear();

    super.startSynchronization();
  }

  @Override
  public void connect() throws DeviceException
  {
    try
    {
      DataRecord connProps = getDeviceContext().getVariable("connectionProperties", Server.getCallerController()).rec();
      String url = connProps.getString(VF_CONNECTION_PROPERTIES_URL);
      // A blank driver class skips explicit loading and leaves driver lookup to DriverManager's
      // own discovery; a value that cannot be loaded fails with ClassNotFoundException, wrapped
      // below.
      String driver = connProps.getString(VF_CONNECTION_PROPERTIES_DRIVER_CLASS).trim();
      String username = connProps.getString(VF_CONNECTION_PROPERTIES_USERNAME);
      String password = connProps.getString(VF_CONNECTION_PROPERTIES_PASSWORD);

      if (driver.length() > 0)
        Class.forName(driver);

      Properties properties = new Properties();

      // Additional properties are put first, so the user and password keys written next replace
      // any same-named rows; an additional row "user" = "x" is overwritten by the username field.
      for (DataRecord rec : connProps.getDataTable(VF_CONNECTION_PROPERTIES_ADDITIONAL))
        properties.put(rec.getString(FIELD_CONNECTION_PROPERTIES_ADDITIONAL_PROPERTY), rec.getString(FIELD_CONNECTION_PROPERTIES_ADDITIONAL_VALUE));

      properties.put("user", username);
      properties.put("password", password);

      connection = DriverManager.getConnection(url, properties);

      // The base class is told about the connection only after DriverManager succeeded, so a
      // failed open never reaches it.
      super.connect();
    } catch (DeviceException ex)
    {
      // DeviceException passes through unchanged; any other failure is wrapped once below.
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceException(ex);
    }
  }

  /**
   * Returns the first query row whose name field equals the given name, read with the server
   * caller controller.
   */
  private DataRecord getQueryRecord(String name) throws ContextException
  {
    return getDeviceContext().getVariable(V_QUERIES, Server.getCallerController()).select(VF_QUERIES_NAME, name);
  }

  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      if (connection.isClosed())
        throw new DisconnectionException(Cres.get().getString("disconnected"));

      List<VariableDefinition> definitions = new LinkedList<VariableDefinition>();

      // The database statistics variable is always listed first and passes false in the slot where
      // query variables pass their writability.
      definitions.add(new VariableDefinition(V_DATABASE, VFT_DATABASE, true, false, Lres.get().getString("databaseStats"), "remote"));

      for (DataRecord rec : getDeviceContext().getVariable(V_QUERIES, Server.getCallerController()))
      {
        String variableName = rec.getString(VF_QUERIES_NAME);

        ResultSet rs = null;
        PreparedStatement stmt = null;

        String readQuerySource = rec.getString(VF_QUERIES_READ_QUERY);

        TableFormat tf;

        try
        {
          boolean expression = rec.getBoolean(VF_QUERIES_EXPRESSIONS);
          // Expression-built query text is evaluated again on every call, so it can change between
          // synchronizations.
          String readQuery = expression ? queryTextEvaluator.evaluateToString(new Expression(readQuerySource)) : readQuerySource;

          stmt = connection.prepareStatement(readQuery);
          rs = stmt.executeQuery();

          // The format comes from the result set metadata, and the same result set is wrapped into
          // the cache, so readVariableValue in this cycle does not run the query a second time.
          tf = DataTableSqlHelper.createTableFormat(rs, getDeviceContext().getCallerController());

          resultCache.put(variableName, DataTableSqlHelper.wrap(rs, getDeviceContext().getCallerController()));
        } catch (Exception ex)
        {
          // On any failure an already-known variable keeps its previous format, so one failing
          // query does not drop it; only a query that never produced a definition aborts the whole
          // read with the query text and error message.
          VariableDefinition existing = getDeviceContext().getVariableDefinition(variableName);

          if (existing == null)
            throw new DeviceException(MessageFormat.format(Lres.get().getString("errExecutingQuery"), new Object[]
            {
              readQuerySource
            }) + ex.getMessage(), ex);

          tf = existing.getFormat();
        } finally
        {
          // The cached table was built by wrap before these closes run.
          if (rs != null)
            rs.close();

          if (stmt != null)
            stmt.close();
        }

        // Readable always; writable exactly when the write query text is non-empty.
        VariableDefinition vd = new VariableDefinition(variableName, tf, true, rec.getString(VF_QUERIES_WRITE_QUERY).length() > 0, rec.getString(VF_QUERIES_DESCRIPTION), "remote");

        definitions.add(vd);
      }

      return definitions;
    } catch (ContextException ex)
    {
      // ContextException passes through; everything else, including SQLException from close,
      // becomes DeviceException.
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceException(ex);
    }
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    // The only function this driver declares; its input format is FIFT_EXECUTE_QUERY and no output
    // format is given.
    return Collections.singletonList(new FunctionDefinition(F_EXECUTE_QUERY, FIFT_EXECUTE_QUERY, null, Lsres.get().getString("sqlExecuteQuery"), "remote"));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws DeviceException, DisconnectionException
  {
    try
    {
      // A missing or closed connection is reported as DisconnectionException rather than a generic
      // device error.
      if ((connection == null) || connection.isClosed())
        throw new DisconnectionException(Cres.get().getString("disconnected"));

      if (vd.getName().equals(V_DATABASE))
      {
        DatabaseMetaData md = connection.getMetaData();
        DataRecord rec = new DataRecord(vd.getFormat());

        // Values are added in the same order as the VFT_DATABASE fields: product name, product
        // version, driver name, driver version.
        rec.addString(md.getDatabaseProductName());
        rec.addString(md.getDatabaseProductVersion());
        rec.addString(md.getDriverName());
        rec.addString(md.getDriverVersion());

        return rec.wrap();
      }
      
      // Inside a synchronization cycle the cached result is returned; outside it the cache is
      // empty and the query runs live.
      if (resultCache.containsKey(vd.getName()))
        return resultCache.get(vd.getName());

      DataRecord queryRecord = getQueryRecord(vd.getName());
      boolean expressions = queryRecord.getBoolean(VF_QUERIES_EXPRESSIONS);
      String readQuerySource = queryRecord.getString(VF_QUERIES_READ_QUERY);
      String readQuery = expressions ? queryTextEvaluator.evaluateToString(new Expression(readQuerySource)) : readQuerySource;

      try
      {
        // Read queries of variables never take bind parameters.
        return executeNormalQuery(readQuery, Collections.emptyList());
      } catch (SQLException ex)
      {
        throw new DeviceException(MessageFormat.format(Lres.get().getString("errExecutingQuery"), new Object[]
        {
          readQuery
        }) + ex.getMessage(), ex);
      }
    } catch (DisconnectionException ex)
    {
      // Both device exception types are rethrown unchanged, so only other failures, such as
      // ContextException from reading the query table, get wrapped.
      throw ex;
    } catch (DeviceException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceException(ex);
    }
  }

  @Override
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
        // The value being written becomes the resolver's default table, so the write expression
        // can refer to the fields of the new value when building the SQL.
        queryTextEvaluator.getDefaultResolver().setDefaultTable(value);

        writeQuery = queryTextEvaluator.evaluateToString(new Expression(writeQuerySource));
      } else
        writeQuery = writeQuerySource;

      // The affected row count is ignored for variable writes.
      executeUpdateQuery(writeQuery, Collections.emptyList());
    } catch (Exception ex)
    {
      // Every failure here, including disconnection, is reported as DeviceException.
      throw new DeviceException(ex);
    }
  }

  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    if (F_EXECUTE_QUERY.equals(fd.getName()))
    {
      // Query text and update flag come from the first record of the input.
      String query = parameters.rec().getString(FIF_EXECUTE_QUERY_QUERY);
      boolean update = parameters.rec().getBoolean(FIF_EXECUTE_QUERY_UPDATE);

      List queryParameters = new LinkedList();
      try
      {
        // Every field of every row is appended in order, so rows (a=1, b=2) and (a=3, b=4) bind as
        // parameters 1, 2, 3, 4.
        for (DataRecord rec : parameters.rec().getDataTable(FIF_EXECUTE_QUERY_PARAMETERS))
          for (FieldFormat ff : rec.getFormat())
            queryParameters.add(rec.getValue(ff.getName()));

        if (update)
        {
          int rows = executeUpdateQuery(query, queryParameters);

          // Update results are returned as a one-record table with a single integer field rows
          // holding the affected count.
          return new DataRecord(new TableFormat(1, 1, "<rows><I><D=" + Lsres.get().getString("sqlAffectedRows") + ">"), new Object[]
          {
            rows
          }).wrap();
        } else
          return executeNormalQuery(query, queryParameters);
      } catch (Exception ex)
      {
        // Any failure, including a closed connection, is reported with the query text prefixed to
        // the original message.
        throw new DeviceException(MessageFormat.format(Lres.get().getString("errExecutingQuery"), new Object[]
        {
          query
        }) + ex.getMessage(), ex);
      }
    }

    // Names other than executeQuery are left to the base class.
    return super.executeFunction(fd, parameters);
  }

  @Override
  public void disconnect() throws DeviceException
  {
    try
    {
      // The field is cleared only after a successful close of an open connection; an already
      // closed connection stays referenced.
      if ((connection != null) && !connection.isClosed())
      {
        connection.close();
        connection = null;
      }
    } catch (Exception ex)
    {
      throw new DeviceException(ex);
    }

    // The base class is notified only when closing did not throw.
    super.disconnect();
  }

  @Override
  public void finishSynchronization() throws DeviceException
  {
    // Clearing the cache makes reads outside synchronization query the database again.
    resultCache.clear();
  }

  private DataTable executeNormalQuery(String readQuery, List parameters) throws SQLException, DisconnectionException, ContextException
  {
    if ((connection == null) || connection.isClosed())
      throw new DisconnectionException(Cres.get().getString("disconnected"));

    // The URL is read from the connection settings on every call to pick database-specific
    // handling.
    DataRecord connProps = getDeviceContext().getVariable("connectionProperties", Server.getCallerController()).rec();
    String url = connProps.getString(VF_CONNECTION_PROPERTIES_URL);

    // For SQL Server URLs each carriage return and line feed becomes a space, so "SELECT *\r\nFROM
    // t" is sent as "SELECT *  FROM t".
    if (url.startsWith("jdbc:sqlserver"))
    {
      readQuery = readQuery.replaceAll("\r", " ");
      readQuery = readQuery.replaceAll("\n", " ");
    }

    PreparedStatement stmt = connection.prepareStatement(readQuery);

    // Binding is skipped for a null or empty list, so variable reads prepare and run the query as
    // written.
    if ((parameters != null) && !parameters.isEmpty())
      DatabaseHelper.bindParameters(stmt, parameters);

    ResultSet rs = stmt.executeQuery();

    try
    {
      // The result set is fully wrapped into a DataTable before the finally block closes the
      // result set and statement.
      return DataTableSqlHelper.wrap(rs, getDeviceContext().getCallerController());
    } finally
    {
      rs.close();
      stmt.close();
    }
  }

  private int executeUpdateQuery(String writeQuery, List parameters) throws SQLException
  {
    PreparedStatement stmt = connection.prepareStatement(writeQuery);

    // Parameters are bound unconditionally; an empty list binds nothing.
    DatabaseHelper.bindParameters(stmt, parameters);

    try
    {
      // Returns the JDBC update count, the number of affected rows for DML.
      return stmt.executeUpdate();
    } finally
    {
      stmt.close();
    }
  }

  /**
   * Returns the driver of a device context when it is exactly this class, or null for a null
   * context; a context that is not a DefaultDeviceContext fails the cast with ClassCastException.
   */
  public static DatabaseDeviceDriver cast(Context context)
  {
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) context;

    if (deviceContext == null)
      return null;

    DeviceDriver driver = deviceContext.getDriver();

    // Exact class comparison means a subclass of this driver also yields null.
    if (!driver.getClass().equals(DatabaseDeviceDriver.class))
      return null;

    return (DatabaseDeviceDriver) driver;
  }
}
