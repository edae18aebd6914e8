/*
 * Runs a parsed SELECT over temporary in-memory tables. createTables builds one table per distinct
 * context table name. Its columns come from the context members' field definitions, which
 * populateStaticFields attaches to the members, plus any explicit columns not found among them.
 * DataPump then fills the tables, and the transformed select runs with bound parameters. The
 * ResultSet is returned wrapped in a proxy whose handler holds the original. Each phase's duration
 * is added to the inherited warnings, and dropTables later removes the tables.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.plugin.context.queries.sql.functions.ThreadLocalEnvironment;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityFieldReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.aggregate.common.query.TypeMapper;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectExecutor extends Executor
{

  private final SelectStatement selectStatement;

  public SelectExecutor(SelectStatement s)
  {
    if (s == null)
    {
      throw new IllegalArgumentException("SelectStatement is null");
    }

    selectStatement = s;
  }
    
  @Override
  public ResultSet executeQuery(ContextManager manager, CallerController caller, Connection conn, Object... params) throws SQLException
  {
    try
    {      
      // Set first, so that code running on this thread during table filling and the query can
      // reach the manager and caller.
      SQLSubsystem.setEnvironment(new ThreadLocalEnvironment(manager, caller));
      
      // Maps each table name to its columns. A LinkedHashMap keeps the order in which the tables
      // were created. createTables fills it and DataPump reads it.
      Map<String, Map<String, ContextEntityFieldReference>> tableInfo = new LinkedHashMap<>();
      // A fresh cache for each run. getFields and ContextHelper use it while building tables, and
      // DataPump uses the same instance.
      dataCache = new DataCache();
      if (warnings == null) //---warnings may already be set, keep them
        warnings = new SQLWarnings();
      long startTime = System.currentTimeMillis();
      // create tables
      createTables(manager, caller, conn, tableInfo);
      // The durations go into the warnings returned with the query rather than into the log.
      warnings.addWarning("Created temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
      // fill the given tables with data from the specified aggregated contexts
      Log.QUERIES.debug("Retrieving data from contexts");
      startTime = System.currentTimeMillis();
      DataPump.pump(conn, selectStatement.getContextDescriptors(), dataCache, tableInfo, warnings, caller);
      warnings.addWarning("Filled temporary tables in " + (System.currentTimeMillis() - startTime) + " ms");
      String transformedSelect = selectStatement.getTransformedSelect();
      Log.QUERIES.debug("Executing transformed select statement: \n" + transformedSelect);
      startTime = System.currentTimeMillis();
      // Parameters are bound by position, in the order they were passed to executeQuery.
      ResultSet rs = prepareAndExecuteStatement(conn, transformedSelect, params);
      warnings.addWarning("Executed query in " + (System.currentTimeMillis() - startTime) + " ms");
      //---wrapping the original ResultSet to a dynamic proxy, in order
      //---to be able to close processing resources on resultSet close
      
      ResultSetInvocationHandler rsih = new ResultSetInvocationHandler(rs);
      // The proxy implements only ResultSet, so every call on the returned object goes through
      // ResultSetInvocationHandler, which wraps the real result set.
      ResultSet proxyResultSet = (ResultSet) Proxy.newProxyInstance(
                                                ResultSet.class.getClassLoader(), new Class[]
                                                  {
                                                    ResultSet.class
                                                  }, rsih);
      return proxyResultSet;
    }
    catch (SQLException ex)
    {
      // The original SQLState and vendor error code are kept, and the message is prefixed with
      // localized text that includes the transformed select.
      throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), selectStatement.getTransformedSelect())
                             + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
    catch (Exception ex)
    {
      // Other failures, such as ContextException from table creation, become SQLException without
      // a state or error code.
      throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), selectStatement.getTransformedSelect())
                             + ex.getMessage(), ex);
    }
  }

  private ResultSet prepareAndExecuteStatement(Connection conn, String transformedSelect, Object... parameters) throws SQLException
  {
    try
    {
      PreparedStatement pst = conn.prepareStatement(transformedSelect);
      // Binding problems come back as strings instead of exceptions. They are recorded as warnings
      // and the query still runs.
      List<String> errors = DatabaseHelper.bindParameters(pst, Arrays.asList(parameters));
      for(String error : errors)
      {
        this.warnings.addWarning(error);
      }
      ResultSet rs = pst.executeQuery();
      return rs;
    }
    catch (SQLException ex)
    {
      throw new SQLException(MessageFormat.format(Lsres.get().getString("sqlErrExecutingTransformed"), transformedSelect)
                + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
    }
  }

  private void createTables(ContextManager manager, CallerController caller, Connection conn,
          Map<String, Map<String, ContextEntityFieldReference>> tableInfo) throws ContextException, SQLException
  {
    // For each context, create a table
    List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
    for (ContextDescriptor cd : contextDescriptors)
    {
      String tableName = cd.getTableName();
      // Descriptors that share a table name get one table, whose columns come from the first such
      // descriptor.
      if (tableInfo.containsKey(tableName))
      {
        // Skip if table for this context is already created
        continue;
      }
      Map<String, ContextEntityFieldReference> fields = getFields(cd, dataCache, warnings, manager, caller);

      // check if all explicit columns are already present in the "fields" variable;
      // missing columns are added to "fields" with VARCHAR type
      for(String column : cd.getExplicitColumns())
      {
        // The explicit column is compared ignoring case because member columns are upper-cased.
        // For example, alias T with column name gives T$name, which matches an existing T$NAME, so
        // no column is added.
        String fullColumnName = cd.getAlias() + "$" + column;
        boolean exists = false;
        for(String key : fields.keySet())
        {
          if(key.equalsIgnoreCase(fullColumnName))
          {
            exists = true;
            break;
          }
        }
        if(!exists)
        {
          // An explicit column that no member supplies is added as VARCHAR, so the transformed
          // select can still refer to it.
          fields.put(fullColumnName, new ContextEntityFieldReference(TypeMapper.Type.VARCHAR));
        }
      }
      TableHelper.createTable(conn, tableName, fields);
      // Recorded only after the table exists, so that a later descriptor with the same table name
      // is skipped.
      tableInfo.put(tableName, fields);
    }
  }
  
  @Override
  public void dropTables(Connection conn) throws SQLException
  {
    List<ContextDescriptor> contextDescriptors = selectStatement.getContextDescriptors();
    for (ContextDescriptor cd : contextDescriptors)
    {
      String tableName = cd.getTableName();
      // Each drop has its own try block, so one failure does not stop the remaining tables from
      // being dropped; failures are only logged.
      try
      {
        TableHelper.dropTable(conn, tableName);
      }
      catch(Exception ex)
      {
        Log.QUERIES.warn("Error dropping table during query execution cleanup: " + tableName, ex);
      }
    }
  }
  
  /**
   * Creates a map of field names and types.
   *
   * @return a map of field names and types, whereas field names are prefixed with {@code cd.getAlias() + "$"} and postfixed with {@code "$" + <fieldName>}
   */
  private static Map<String, ContextEntityFieldReference> getFields(ContextDescriptor cd, DataCache dataCache, 
          SQLWarnings warnings, ContextManager manager, CallerController callerController) throws ContextException
  {
    final Set<ContextEntityReference> members = cd.getMembers();
    final LinkedHashMap<String, ContextEntityFieldReference> fields = new LinkedHashMap();
    ContextEntityFieldReference ref;
    
    // include context id and parent id's
    ref = new ContextEntityFieldReference(TypeMapper.Type.VARCHAR);
    ref.setForceIndex(true);
    fields.put(cd.getAlias() + "$" + "CONTEXT_ID", ref);
    fields.put(cd.getAlias() + "$" + "PARENT_ID", ref);
    
    //include the index column used in repeater fields
    fields.put(cd.getAlias() + "$" + "RECORD_INDEX", 
               new ContextEntityFieldReference(TypeMapper.Type.INTEGER));
    
    // This must run before the loop. It either attaches field references to each member or marks
    // the member wrapped, and the loop reads both.
    populateStaticFields(cd, dataCache, warnings, manager, callerController);
    for (ContextEntityReference member : members)
    {
      final Set<ContextEntityFieldReference> contextFields = member.getFields();
      // A wrapped member gets one CLOB column named alias$member. Otherwise there is one column
      // per field; for example, alias C, member status and field value give C$STATUS$VALUE.
      if (member.isWrapped())
      {
        String columnName = cd.getAlias() + "$" + member.getName();
        fields.put(columnName.toUpperCase(), new ContextEntityFieldReference(TypeMapper.Type.CLOB));
      }
      else
      {
        for (ContextEntityFieldReference fieldRef : contextFields)
        {
          String columnName = cd.getAlias() + "$" + member.getName() + "$" + fieldRef.getName();
          fields.put(columnName.toUpperCase(), fieldRef);
        }
      }
    }
    
    return fields;
  }

  // Helper method, see getFields()
  private static void populateStaticFields(ContextDescriptor cd, DataCache dataCache, 
          SQLWarnings warnings, ContextManager manager, CallerController callerController) throws ContextException
  {
    final Set<ContextEntityReference> members = cd.getMembers();
    // With a single member, wrapping is never chosen. With several, a member is wrapped when
    // ContextHelper reports that its format is not single-record.
    final boolean multipleMembers = members.size() > 1;
    
    for (ContextEntityReference member : members)
    {
      boolean useWrappedDatatable = false;
      if (multipleMembers)
      {
        // See ContextHelper.isSingleRecFormat() for details on when a field
        // (with multiple records) must be wrapped
        useWrappedDatatable = !ContextHelper.isSingleRecFormat(cd, member, dataCache, warnings, manager, callerController);
      }
      if (!useWrappedDatatable)
      {
        Map<String, Set<FieldFormat>> fieldVariants = ContextHelper.getFieldDefinitions(cd, member, dataCache, warnings, manager, callerController);
        for (Map.Entry<String, Set<FieldFormat>> entry : fieldVariants.entrySet())
        {
          final String fieldName = entry.getKey();
          Set<FieldFormat> fieldFormats = entry.getValue();
          
          final ContextEntityFieldReference fieldRef = new ContextEntityFieldReference(fieldName);
          // Zero formats or conflicting ones fall back to VARCHAR with no format attached.
          if (fieldFormats.size() != 1) //either More than one format, or zero (getFieldDefinitions() returned nothing)
          {
            fieldRef.setType(TypeMapper.Type.VARCHAR);
          }
          else
          {
            final FieldFormat ff = fieldFormats.iterator().next();
            final char typeChar = ff.getType();
            // The format's type character is mapped to an SQL type. A character with no mapping
            // falls back to VARCHAR, and the format is kept in both cases.
            final TypeMapper.Type type = TypeMapper.getSqlTypeForFieldFormat(typeChar);
            if (type == null) //no matching SQL type
            {
              fieldRef.setType(TypeMapper.Type.VARCHAR);
            }
            else
            {
              fieldRef.setType(type);
            }
            fieldRef.setFormat(ff);
          }
          // Fields are added to the member itself, which is where getFields reads them back.
          member.addField(fieldRef);
        }
      }
      else
      {
        member.setWrapped(true);
      }
    }
  }

  public SelectStatement getSelectStatement()
  {
    return selectStatement;
  }
  
}
