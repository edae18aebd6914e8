/*
 * Runs a parsed SELECT by loading the contexts it references into temporary database tables and
 * then executing a transformed query against those tables. executeQuery drives the sequence.
 * First, createTables derives each table's columns through getFields, which has
 * populateStaticFields attach field references or a wrapped flag to every member. Next, DataPump
 * fills the tables using the shared tableInfo map, data cache and warnings. Finally, the
 * transformed select runs with positional parameters. The dataCache and warnings fields come from
 * the Executor superclass. dropTables and clearTables afterwards remove the same tables,
 * continuing past failures one table at a time.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.query.TypeMapper.Type;
import com.renretec.linkserver.query.sql.model.ContextDescriptor;
import com.renretec.linkserver.query.sql.model.ContextFieldReference;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;
import com.renretec.linkserver.query.sql.model.SelectStatement;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SelectExecutor extends Executor
{
  private SelectStatement selectStatement;
  
  public SelectExecutor(SelectStatement statement)
  {
    if (statement == null)
    {
      throw new IllegalArgumentException("SelectStatement is null");
    }
    
    this.selectStatement = statement;
  }
  
  /**
   * Returns a proxy over the live result set, and the prepared statement behind it is left open
   * for the caller; a ContextException raised while creating or filling tables is rethrown as an
   * SQLException with the original as its cause.
   */
  public ResultSet executeQuery(CallerController caller, Connection conn, Object... params) throws SQLException
  {
    try
    {
      // The relation between table names and column names for temporary tables
      // This structure is used by data pump to store retrieved data in the table
      Map<String, Map<String, Type>> tableInfo = new LinkedHashMap<String, Map<String, Type>>();
      
      // Creating data cache. This will be used to cache requested data chunks and avoid
      // redundant queries when writing data into tables
      dataCache = new DataCache();
      
      // Creating SQL warnings structure, if it hasn't already been created
      if (warnings == null)
      {
        warnings = new SQLWarnings();
      }
      
      // Creating the temporary tables to fill with rows
      long startTime = System.currentTimeMillis();
      // This must run before pumping, because it fills the tableInfo map that is then handed to
      // DataPump.
      createTables(caller, conn, tableInfo);
      // Timings go into the warnings, so every successful run adds three timing entries.
      warnings.addWarning("Created temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
      
      // Now let's fetch the data for tables
      Logger.getLogger("ag.queries").debug("Retrieving data from contexts");
      startTime = System.currentTimeMillis();
      DataPump.pump(conn, selectStatement.getContextDescriptors(), dataCache, tableInfo, warnings, caller);
      warnings.addWarning("Filled temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
      
      // Executing the statement
      String transformedSelect = selectStatement.getTransformedSelect();
      Logger.getLogger("ag.queries").debug(new StringBuilder().append("Executing transformed select statement: \n")
          .append(transformedSelect).toString());
      startTime = System.currentTimeMillis();
      ResultSet rs = prepareAndExecuteStatement(conn, transformedSelect, params);
      warnings.addWarning("Executed query in " + (System.currentTimeMillis() - startTime) + " ms");
      
      // Wrapping the result set into a proxy with the invocation handler
      ResultSetInvocationHandler rsih = new ResultSetInvocationHandler(rs);
      // The proxy implements only the ResultSet interface and routes every call to
      // ResultSetInvocationHandler, which holds the real result set.
      ResultSet proxyResultSet = (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
          new Class[] { ResultSet.class }, rsih);
      
      // Returning the result set generated from the executed query
      return proxyResultSet;
    }
    catch (ContextException ex)
    {
      throw new SQLException(ex);
    }
  }
  
  /**
   * Binds params to 1-based positions in array order: Timestamp and String values use their typed
   * setters, and everything else, null included, goes through setObject. The statement is not
   * closed here, because in JDBC closing a statement also closes its result set.
   */
  private ResultSet prepareAndExecuteStatement(Connection conn, String transformedSelect, Object... params)
      throws SQLException
  {
    try
    {
      PreparedStatement pst = conn.prepareStatement(transformedSelect);
      
      for (int i = 0; i < params.length; i++)
      {
        if (params[i] instanceof Timestamp)
        {
          pst.setTimestamp(i + 1, (Timestamp)params[i]);
        }
        else if (params[i] instanceof String)
        {
          pst.setString(i + 1, (String)params[i]);
        }
        else
          pst.setObject(i + 1, params[i]);
      }
      ResultSet rs = pst.executeQuery();
      return rs;
    }
    catch (SQLException ex)
    {
      // The rethrown exception keeps the SQL state, vendor code and cause; its message is the
      // localized template filled with the transformed select, followed by the driver's message.
      throw new SQLException(new StringBuilder()
          .append(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), transformedSelect))
          .append(ex.getMessage()).toString(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
  }
  
  /**
   * Creates one table per distinct table name. tableInfo also records which names are already
   * done, so a later descriptor with the same table name is skipped; each entry maps the name to
   * its ordered column types.
   */
  private void createTables(CallerController caller, Connection conn, Map<String, Map<String, Type>> tableInfo)
      throws ContextException, SQLException
  {
    List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
    for (ContextDescriptor cd : contextDescriptors)
    {
      String tableName = cd.getTableName();
      if (tableInfo.containsKey(tableName))
        continue;
      Map<String, Type> fields = getFields(cd, dataCache, warnings, caller);
      // Explicit columns not already produced by the members are added as VARCHAR. Matching
      // ignores case because TableHelper upper-cases column names: with alias c, an explicit
      // column Name gives c$Name, which is skipped if fields already holds c$NAME.
      for (String column : cd.getExplicitColumns())
      {
        String fullColumnName = new StringBuilder().append(cd.getAlias()).append("$").append(column).toString();
        boolean exists = false;
        for (String key : fields.keySet())
        {
          if (key.equalsIgnoreCase(fullColumnName))
          {
            exists = true;
            break;
          }
        }
        if (!exists)
          fields.put(fullColumnName, Type.VARCHAR);
      }
      TableHelper.createTable(conn, tableName, fields);
      tableInfo.put(tableName, fields);
    }
  }
  
  /**
   * Attempts a drop for every descriptor's table; an exception from one drop is logged and the
   * loop moves on, so the remaining tables are still dropped.
   */
  public void dropTables(Connection conn) throws SQLException
  {
    List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
    for (ContextDescriptor cd : contextDescriptors)
    {
      String tableName = cd.getTableName();
      
      try
      {
        // Dropping table
        TableHelper.dropTable(conn, tableName);
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.queries").warn(
            new StringBuilder().append("Error dropping table during query execution cleanup: ")
                .append(tableName).toString(),
            ex);
      }
    }
  }
  
  /**
   * Drops each table, with the same per-table logging, exactly as dropTables does; it does not
   * call TableHelper.clearTable.
   */
  public void clearTables(Connection conn) throws SQLException
  {
    List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
    for (ContextDescriptor cd : contextDescriptors)
    {
      String tableName = cd.getTableName();
      
      try
      {
        // Dropping table
        TableHelper.dropTable(conn, tableName);
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.queries").warn(
            new StringBuilder().append("Error dropping table during query execution cleanup: ")
                .append(tableName).toString(),
            ex);
      }
    }
  }
  
  /**
   * Builds the ordered column map for one descriptor: three bookkeeping columns first, then member
   * columns, all named alias$name. For example, alias a with an unwrapped member m that has fields
   * x and y yields a$CONTEXT_ID, a$PARENT_ID, a$RECORD_INDEX, a$m$x and a$m$y.
   */
  private static Map<String, Type> getFields(ContextDescriptor cd, DataCache dataCache, SQLWarnings warnings, CallerController callerController)
      throws ContextException
  {
    Set<ContextMemberReference> members = cd.getMembers();
    LinkedHashMap<String, Type> fields = new LinkedHashMap<String, Type>();
    fields.put(new StringBuilder().append(cd.getAlias()).append("$").append("CONTEXT_ID").toString(), Type.VARCHAR);
    fields.put(new StringBuilder().append(cd.getAlias()).append("$").append("PARENT_ID").toString(), Type.VARCHAR);
    fields.put(new StringBuilder().append(cd.getAlias()).append("$").append("RECORD_INDEX").toString(), Type.INTEGER);
    
    // Populating static fields if possible
    populateStaticFields(cd, dataCache, warnings, callerController);
    
    // Adding declared fields into this table
    for (ContextMemberReference member : members)
    {
      Set<ContextFieldReference> contextFields = member.getFields();
      // A wrapped member gets a single CLOB column named after the member and ignores its field
      // references; an unwrapped member gets one column per field.
      if (member.isWrapped())
      {
        // Add field to accept wrapped datatable
        String columnName = new StringBuilder().append(cd.getAlias()).append("$").append(member.getName())
            .toString();
        
        fields.put(columnName, Type.CLOB);
      }
      else for (ContextFieldReference fieldRef : contextFields)
      {
        String columnName = new StringBuilder().append(cd.getAlias()).append("$").append(member.getName())
            .append("$").append(fieldRef.getName()).toString();
        
        // A repeated column name replaces the earlier type but keeps its first position in the
        // LinkedHashMap.
        fields.put(columnName, fieldRef.getType());
      }
    }
    
    return fields;
  }
  
  /**
   * Decides for every member whether it becomes one column per field or a single wrapped column. A
   * descriptor with only one member is never wrapped; with several members, each member that
   * ContextHelper does not report as single-record is wrapped.
   */
  private static void populateStaticFields(ContextDescriptor cd, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException
  {
    Set<ContextMemberReference> members = cd.getMembers();
    boolean multipleMembers = members.size() > 1;
    for (ContextMemberReference member : members)
    {
      boolean useWrappedDatatable = false;
      if (multipleMembers)
      {
        // Table with multiple members - checking if this member can be flattened into columns
        useWrappedDatatable = !ContextHelper.isSingleRecFormat(cd.getContextMask(), member, dataCache, warnings, callerController);
      }
      if (!useWrappedDatatable)
      {
        Map<String, Set<FieldFormat>> fieldVariants = ContextHelper.getFieldDefinitions(cd.getContextMask(), member, dataCache, warnings, callerController);
        for (Map.Entry<String, Set<FieldFormat>> entry : fieldVariants.entrySet())
        {
          String fieldName = entry.getKey();
          Set<FieldFormat> fieldFormats = entry.getValue();
          ContextFieldReference fieldRef = new ContextFieldReference(fieldName);
          // Zero formats, or several different ones, leave no single type, so the column falls
          // back to VARCHAR; the same fallback applies when TypeMapper has no SQL type for the
          // format's type character.
          if (fieldFormats.size() != 1)
          {
            fieldRef.setType(Type.VARCHAR);
          }
          else
          {
            FieldFormat ff = fieldFormats.iterator().next();
            char typeChar = ff.getType();
            Type type = TypeMapper.getSqlTypeForFieldFormat(typeChar);
            if (type == null)
            {
              fieldRef.setType(Type.VARCHAR);
            }
            else fieldRef.setType(type);
          }
          member.addField(fieldRef);
        }
      }
      else member.setWrapped(true);
    }
  }
  
  public SelectStatement getSelectStatement()
  {
    return selectStatement;
  }
}
