/*
 * Runs view storage operations against a JDBC database. It opens scrollable query sessions, pages
 * rows out of them, and changes rows through an updatable ResultSet. It also describes tables,
 * columns, filter and sorting forms, and the filter operations allowed for each column, all from
 * DatabaseMetaData. open builds or takes a query, runs it on a connection from getConnection,
 * stores the open ResultSet in a SqlStorageSession, and registers that session with the caller's
 * ServerCallerData under an id. get, update, delete and insert look the session up again by that
 * id. When no id is given, the changing operations open a temporary session over the table and
 * close it in a finally block. Many-to-many links live in tables named REL_<table>_<relation> with
 * left_id and right_id columns, and they reuse open, insert and delete.
 */
package com.renretec.linkserver.view;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.DataTableSqlHelper;
import com.renretec.aggregate.common.dao.WrapResult;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.query.DataTableWrappingUtils;
import com.renretec.aggregate.common.query.FieldDescriptor;
import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.view.StorageException;
import com.renretec.aggregate.common.view.StorageHelper;
import com.renretec.aggregate.common.view.ViewFilterElement;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerContextUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply the session object, the DAO factory, and how connections are obtained and
 * released. Everything else here works only through plain JDBC metadata and updatable result sets.
 */
public abstract class SqlStorageImplementation extends AbstractStorageImplementation {
  
  /**
   * Meta-data field for database table names
   */
  private final static String META_DATA_FIELD_TABLE_NAME = "TABLE_NAME";
  
  /**
   * Meta-data field for database table  remarks
   */
  private final static String META_DATA_FIELD_REMARKS = "REMARKS";
  
  /**
   * Meta-data field for database table column names
   */
  private final static String META_DATA_FIELD_COLUMN_NAME = "COLUMN_NAME";
  
  /**
   * Meta-data field for database table column data type
   */
  private final static String META_DATA_FIELD_DATA_TYPE = "DATA_TYPE";
  
  /**
   * When false, commit calls commit on the connection behind the session's result set, once at the
   * end of each update, delete and insert. When true, no explicit commit is made.
   */
  private final boolean autoCommit;
  
  public SqlStorageImplementation(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }
  
  /**
   * Opens a view session and returns its id together with a row count, or with all the data when
   * getData is set. The session's ResultSet stays open until close is called for its id.
   */
  @Override
  public DataTable open(CallerController caller, DataTable parameters) throws StorageException {
    // A non-null id reopens an existing session: the old one is closed first, and the new session
    // is registered under the same id.
    Long id = parameters.rec().getLong("id");
    String view = parameters.rec().getString("view");
    String query = parameters.rec().getString("query");
    String table = parameters.rec().getString("table");
    DataTable columns = parameters.rec().getDataTable("columns");
    DataTable filter = parameters.rec().getDataTable("filter");
    DataTable sorting = parameters.rec().getDataTable("sorting");
    boolean getData = parameters.rec().getBoolean("getData");
    Integer limit = parameters.rec().getInt("limit");
    // offSet is optional in the parameter format, so it becomes null when the field is absent, and
    // buildQuery then receives no offset.
    Integer offSet = parameters.rec().hasField("offSet") ? parameters.rec().getInt("offSet") : null;
    
    try {
      // Sessions are registered in ServerCallerData, so any other caller type is rejected before a
      // connection is taken.
      if (caller.getCallerData() == null || !(caller.getCallerData() instanceof ServerCallerData)) {
        throw new IllegalStateException("Invalid caller");
      }
      
      if (id != null) {
        close(caller, id);
      }
      
      // The session gets table, view and columns before the query is built, because buildQuery
      // receives the session and can use it, for example to cache column metadata.
      SqlStorageSession viewSession = createViewSession();
      viewSession.setTable(table);
      viewSession.setView(view);
      viewSession.setViewColumns(columns);
      
      ResultSet rs;
      Connection connection = getConnection();
      // An empty query means the SQL is built from table, columns, filter, sorting, limit and
      // offset. A non-empty query is run as given, with no parameters.
      QueryWithParameters qwp = StringUtils.isEmpty(query) ? QueryWithParameters.buildQuery(this, viewSession, connection, table, columns, filter, sorting, limit,
              offSet) : new QueryWithParameters(query);
      
      try {
        Log.VIEW.debug("Executing storage query: " + qwp.getQuery());
        rs = qwp.execute(connection);
      } catch (SQLException ex) {
        // No session owns the connection yet, so it is closed here before the failure is rethrown
        // with the query text.
        connection.close();
        throw new ContextException(MessageFormat.format(Lsres.get().getString("viewErrExecutingQuery"), qwp.getQuery()) + ex.getMessage(), ex);
      }
      
      // A fresh id is made only when the caller did not pass one to reuse.
      if (id == null) {
        id = StorageHelper.generateViewSessionId();
      }
      
      // The open result set is what later get, update, delete and insert calls read and change, so
      // it must stay open here.
      viewSession.setResultSet(rs);
      
      ServerCallerData callerData = (ServerCallerData) caller.getCallerData();
      callerData.registerViewSession(id, viewSession);
      
      DataTable res = new SimpleDataTable(StorageHelper.FOFT_STORAGE_OPEN, new Object[]{id});
      
      // Reads every row from row 1, with count Integer.MAX_VALUE, and then closes the session. The
      // returned id can no longer be used for get, and count is the wrapped full size.
      if (getData) {
        DataTable getResult = get(caller, id, 1, Integer.MAX_VALUE);
        res.rec().setValue("count", getResult.rec().getInt("size"));
        res.rec().setValue("data", getResult.rec().getDataTable("data"));
        close(caller, id);
      } else {
        // Counts rows by jumping to the last one: with 25 rows, last() puts the cursor on row 25
        // and getRow() returns 25. beforeFirst() then rewinds so later reads start at the top.
        // This needs a scrollable result set.
        rs.last();
        res.rec().setValue("count", rs.getRow());
        rs.beforeFirst();
      }
      
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex);
    }
  }
  
  @Override
  public DataTable close(CallerController caller, DataTable parameters) throws StorageException {
    long id = parameters.rec().getLong("id");
    close(caller, id);
    
    return null;
  }
  
  /**
   * A null id does nothing, so the callers' finally blocks can call this without a check.
   */
  private void close(CallerController caller, Long sessionId) throws StorageException {
    if (sessionId != null) {
      removeViewSession(caller, sessionId);
    }
  }
  
  @Override
  public DataTable get(CallerController caller, DataTable parameters) throws StorageException {
    long id = parameters.rec().getLong("id");
    int first = parameters.rec().getInt("first");
    int count = parameters.rec().getInt("count");
    
    return get(caller, id, first, count);
  }
  
  /**
   * Throws when the session is gone, because failIfNotFound is true. wrap reads count rows
   * starting at the 1-based row first. The result pairs the full row count of the result set with
   * that page, after the data blocks in it are made available to the caller.
   */
  private DataTable get(CallerController caller, long id, int first, int count) throws StorageException {
    SqlStorageSession viewSession = retrieveViewSession(caller, id, true);
    
    try {
      WrapResult wr = DataTableSqlHelper.wrap(viewSession.getResultSet(), caller, first, count, false);
      ServerContextUtils.makeDataBlockIdsAvailableForController(wr.getData(), caller);
      return new SimpleDataTable(StorageHelper.FOFT_STORAGE_GET, new Object[]{wr.getFullSize(), wr.getData()});
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public DataTable update(CallerController caller, DataTable parameters) throws StorageException {
    Long id = parameters.rec().getLong("id");
    Integer row = parameters.rec().getInt("row");
    String column = parameters.rec().getString("column");
    DataTable valueTable = parameters.rec().getDataTable("value");
    String table = parameters.rec().getString("table");
    DataTable filter = parameters.rec().getDataTable("filter");
    
    // With a session id only the given 1-based row is changed. Without one, a temporary session is
    // opened over table plus filter, the start moves to row 1, and count becomes the number of
    // matching rows, so all of them get the same value.
    int count = 1;
    Long sessionId = id;
    
    if (id == null) { // no session given - open a temporary one over the filtered table
      DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
      openParameters.addRecord().setValue("table", table).setValue("filter", filter);
      DataTable openResult = open(caller, openParameters);
      sessionId = openResult.rec().getLong("id");
      row = 1;
      count = openResult.rec().getInt("count");
    }
    
    try {
      SqlStorageSession viewSession = retrieveViewSession(caller, sessionId, true);
      ResultSet rs = viewSession.getResultSet();
      // absolute uses 1-based positions, matching the row numbers that get hands out.
      rs.absolute(row);
      ResultSetMetaData rsmd = rs.getMetaData();
      
      for (int i = 0; i < count; i++) {
        // Each Boolean column is read and written back by name before the target column is set, so
        // the row update carries those columns with their current values.
        for (int j = 0; j < rsmd.getColumnCount(); j++) {//rewrite boolean value before updating
          String columnType = rsmd.getColumnClassName(j + 1);
          if (columnType.equals(Boolean.class.getCanonicalName())) {
            rs.updateObject(rsmd.getColumnName(j + 1), rs.getBoolean(j + 1));
          }
        }
        
        // The new value and its field format both come from valueTable: the format of field 0 and
        // the value from get().
        updateObject(rs, column, valueTable.getFormat(0), valueTable.get());
        rs.updateRow();
        
        // next() returns false after the last row and ends the loop, so a count larger than the
        // remaining rows stops early without an error.
        if (!rs.next()) {
          break;
        }
      }
      
      // One commit covers all changed rows. If an update fails first, nothing is committed here.
      commit(rs);
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    } finally {
      // Only a temporary session opened by this call is closed. A session the caller passed stays
      // open for further use.
      if (id == null) {
        close(caller, sessionId);
      }
    }
    
    DataTable result = new SimpleDataTable(StorageHelper.FOFT_STORAGE_UPDATE);
    result.addRecord(new Object[]{count});
    
    return result;
  }
  
  @Override
  public DataTable delete(CallerController caller, DataTable parameters) throws StorageException {
    Long id = parameters.rec().getLong("id");
    DataTable rowList = parameters.rec().getDataTable("rowList");
    String table = parameters.rec().getString("table");
    DataTable filter = parameters.rec().getDataTable("filter");
    
    int count = 1;
    Long sessionId = id;
    
    // Without a session, a temporary one is opened over table plus filter, rowList becomes the
    // single row 1, and count becomes the total number of matches, so every matching row is
    // deleted starting from the first.
    if (id == null) {
      DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
      openParameters.addRecord().setValue("table", table).setValue("filter", filter);
      DataTable openResult = open(caller, openParameters);
      sessionId = openResult.rec().getLong("id");
      // create row list
      rowList = new SimpleDataTable(StorageHelper.FORMAT_ROWLIST);
      rowList.addRecord(new Object[]{1});
      
      count = openResult.rec().getInt("count");
    }
    
    try {
      SqlStorageSession viewSession = retrieveViewSession(caller, sessionId, true);
      
      ResultSet rs = viewSession.getResultSet();
      
      for (DataRecord rec : rowList) {
        Integer row = rec.getInt(0);
        rs.absolute(row);
        
        for (int i = 0; i < count; i++) {
          rs.deleteRow();
          
          if (!rs.next()) {
            break;
          }
        }
      }
      
      // One commit covers all deletes, and it is skipped when any delete throws.
      commit(rs);
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    } finally {
      if (id == null) {
        close(caller, sessionId);
      }
    }
    
    DataTable result = new SimpleDataTable(StorageHelper.FOFT_STORAGE_DELETE);
    result.addRecord(new Object[]{count});
    
    return result;
  }
  
  @Override
  public DataTable insert(CallerController caller, DataTable parameters) throws StorageException {
    final DataTable result = new SimpleDataTable(StorageHelper.FOFT_STORAGE_INSERT);
    Long id = parameters.rec().getLong("id");
    DataTable values = parameters.rec().getDataTable("values");
    String table = parameters.rec().getString("table");
    Long sessionId = id;
    
    try {
      // The temporary session here has no filter. It is only needed for an updatable result set
      // over the table, and it is closed in the finally block.
      if (id == null) {// no session given - open a temporary one over the table
        DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
        openParameters.addRecord().setValue("table", table);
        DataTable openResult = open(caller, openParameters);
        sessionId = openResult.rec().getLong("id");
      }
      
      SqlStorageSession viewSession = retrieveViewSession(caller, sessionId, true);
      ResultSet rs = viewSession.getResultSet();
      // Only the first primary key column reported by the driver is treated as the key. A table
      // with no primary key gets null, so no key is generated or read back.
      List<String> pkSet = getPrimaryKeysNames(rs.getStatement().getConnection(), viewSession.getTable());
      String primaryKeyName = pkSet.size() > 0 ? pkSet.get(0) : null;
      
      ResultSetMetaData rsMetaData = rs.getMetaData();
      boolean isAutoIncrement = false;
      
      // Finds the key column by exact name among the result set columns. If it is not among them,
      // isAutoIncrement stays false and keys are generated here.
      for (int column = 1; column <= rsMetaData.getColumnCount(); column++) {
        if (rsMetaData.getColumnName(column).equals(primaryKeyName)) {
          isAutoIncrement = rsMetaData.isAutoIncrement(column);
          break;
        }
      }
      
      for (DataRecord record : values) {
        Object instanceId = null;
        rs.moveToInsertRow();
        
        // Columns to write are taken from the field formats of values, not from the result set, so
        // each field name must be a column of the table.
        for (FieldFormat ff : values.getFormat()) {
          Object value = record.getValue(ff.getName());
          
          if (ff.getName().equalsIgnoreCase(primaryKeyName) && value == null) {
            if (!isAutoIncrement) { // инкремент проставит сам
              // сгенерированный id приводится к типу поля первичного ключа
              instanceId = String.valueOf(EventUtils.generateEventId());
              
              // If the generated id cannot be converted to the key field's type, the warning is
              // logged and the string form is still written and reported.
              try {
                instanceId = ff.checkAndConvertValue(instanceId, false);
              } catch (ValidationException ex) {
                Log.VIEW.warn("Failed to convert generated id to field type");
              }
              
              updateObject(rs, primaryKeyName, ff, instanceId);
            }
            
            // A null key is never written through the generic path below: it is either generated
            // above or left for the database to fill.
            continue;
          }
          
          updateObject(rs, ff.getName(), ff, value);
        }
        
        rs.insertRow();
        
        try {
          // читаем первичный ключ вставленной записи из последней строки
          rs.last();
          
          // A key generated here takes precedence. Otherwise the key is read from the row under
          // the cursor after last(). A failure is only logged, and the row is then reported as
          // "0".
          if (primaryKeyName != null && instanceId == null) {
            instanceId = rs.getObject(primaryKeyName);
          }
        } catch (SQLException ex) {
          Log.VIEW.warn("Failed to retrieve primary key value from inserted row");
        }
        
        result.addRecord(new Object[]{instanceId == null ? "0" : instanceId.toString()});
      }
      
      commit(rs);
    } catch (StorageException ex) {
      throw ex;
    } catch (DaoException ex) {
      throw new StorageException(ex.getMessage(), ex);
    } catch (SQLException ex) {
      throw new StorageException(ex.getMessage(), ex);
    } finally {
      if (id == null) {
        close(caller, sessionId);
      }
    }
    
    return result;
  }
  
  /**
   * @param rs - Java SQL database ResultSet
   * @param column - column name for database table
   * @param ff - field format for column
   * @param value - column value
   * @throws SQLException
   * @throws DaoException
   */
  private void updateObject(ResultSet rs, String column, FieldFormat ff, Object value) throws SQLException, DaoException {
    if (value == null) {
      rs.updateNull(column);
    } else {
      switch (ff.getType()) {
        // An 'A' value is a Data object. The cell's previous text is decoded with the same field
        // format, and the previously stored data is deleted through the DAO when it had an id and
        // either the field is inline or the ids differ. For example, old id 5 and new id 5 on a
        // non-inline field keeps the old data, while a new id 7 deletes it.
        case 'A':
          Data data = (Data) value;
          String oldDataString = rs.getString(column); // получаем строчную запись
          Data oldData = oldDataString != null ? (Data) ff.valueFromEncodedString(oldDataString) : null; // переводим в тип данных
          
          if (oldData != null && oldData.getId() != null && (ff.isInlineData() || data == null || data.getId() == null || !Util.equals(data.getId(), oldData.getId()))) {
            getDaoFactory().getDataDao().deleteData(oldData);
          }
          
          if (data != null) {
            // inline store сохраняет данные прямо в value, т.е. в этом случае ссылку на данные никуда сохранять не надо
            if (!ff.isInlineData()) {
              getDaoFactory().getDataDao().saveOrUpdateData(data);
              data.setData(null); // данные уже сохранены, в value остаётся только ссылка
            }
            
            // The column receives the encoded Data as UTF-8 bytes, not the object itself, so a
            // later read can decode it again with valueFromEncodedString.
            value = ff.valueToEncodedString(data, new ClassicEncodingSettings(false)).getBytes(StringUtils.UTF8_CHARSET);
          }
          
          rs.updateObject(column, value);
          break;
        case 'D':
          // Dates are written as a Timestamp with the same millisecond value.
          Date date = (Date) value;
          rs.updateTimestamp(column, new Timestamp(date.getTime()));
          break;
        case 'T':
          // Nested tables are stored as their encoded form from encode(false).
          DataTable dataTable = (DataTable) value;
          rs.updateObject(column, dataTable.encode(false));
          break;
        // Any other type is handed to the driver unchanged, so the driver must accept the Java
        // value for that column.
        default:
          rs.updateObject(column, value);
      }
    }
  }
  
  /**
   * Uses the connection of the result set's statement, so it commits exactly the connection the
   * session opened.
   */
  private void commit(ResultSet rs) throws SQLException {
    if (!autoCommit) {
      rs.getStatement().getConnection().commit();
    }
  }
  
  @Override
  public DataTable tables(CallerController caller, DataTable parameters) throws StorageException {
    DataTable res = new SimpleDataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    
    try {
      Connection connection = getConnection();
      String schema = connection.getSchema();
      DatabaseMetaData md = connection.getMetaData();
      
      String[] tableTypes = new String[]{"TABLE", "VIEW"};
      // The "%" pattern matches every name, and the null catalog means the catalog is not used to
      // narrow the search.
      ResultSet rs = md.getTables(null, schema, "%", tableTypes);
      
      while (rs.next()) {
        String value = rs.getString(META_DATA_FIELD_TABLE_NAME);
        
        // On databases that store identifiers in upper case, names are lowercased before the allow
        // check and the output, so ORDERS becomes orders.
        if (md.storesUpperCaseIdentifiers()) {
          value = value.toLowerCase();
        }
        
        // Если таблица не разрешена для работы через View, ее не возвращаем
        if (!isTableAllowed(value)) {
          continue;
        }
        
        // The description falls back to the table name when the remarks are null or empty.
        String remarks = rs.getString(META_DATA_FIELD_REMARKS);
        String description = StringUtils.isEmpty(remarks) ? value : remarks;
        
        res.addRecord(new Object[]{value, description});
      }
      
      // The metadata result set and the connection are released only on success. On an exception
      // the method only wraps and rethrows.
      rs.close();
      closeConnection(connection);
      
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public DataTable columns(CallerController caller, DataTable parameters) throws StorageException {
    String tableName = parameters.rec().getString("table");
    DataTable currentColumns = parameters.rec().getDataTable("columns");
    DataTable res = new SimpleDataTable(StorageHelper.FORMAT_COLUMNS);
    
    if (StringUtils.isEmpty(tableName)) {
      return res;
    }
    
    try {
      Connection connection = getConnection();
      ResultSet rs = getColumns(connection, tableName);
      List<String> pkSet = getPrimaryKeysNames(connection, tableName);
      
      while (rs.next()) {
        String columnName = rs.getString(META_DATA_FIELD_COLUMN_NAME);
        // Key membership is checked before lowercasing, because both names come from metadata in
        // the database's stored case.
        Boolean isPrimaryKey = pkSet.contains(columnName);
        
        if (connection.getMetaData().storesUpperCaseIdentifiers()) {
          columnName = columnName.toLowerCase();
        }
        
        res.addRecord(new Object[]{columnName, "", Cres.get().getString("default"), 1, false, isPrimaryKey});
      }
      
      // When the caller passes column settings, they are copied into the fresh list so earlier
      // choices carry over onto it.
      if (currentColumns != null && currentColumns.getRecordCount().intValue() > 0) {
        DataTableReplication.copy(currentColumns, res, false, true, false);
      }
      
      rs.close();
      closeConnection(connection);
      
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Returns the primary key column names in the order the driver reports them, with the table name
   * first adjusted to the database's identifier case. An empty list means the table has no primary
   * key.
   */
  private List<String> getPrimaryKeysNames(Connection connection, String tableName) throws SQLException {
    List<String> pkSet = new ArrayList<>();
    tableName = processCase(tableName, connection.getMetaData());
    ResultSet  rs = connection.getMetaData().getPrimaryKeys(null,null, tableName);
    
    while (rs.next()) {
      pkSet.add(rs.getString(META_DATA_FIELD_COLUMN_NAME));
    }
    
    rs.close();
    
    return pkSet;
  }
  
  @Override
  public DataTable filter(Context storageContext, CallerController caller, DataTable parameters) throws StorageException {
    String tableName = parameters.rec().getString("table");
    DataTable currentFilter = parameters.rec().getDataTable("filter");
    DataTable res = null;
    
    try {
      TableFormat format = ViewFilterElement.FORMAT.clone();
      Connection connection = getConnection();
      ResultSet rs = getColumns(connection, tableName);
      
      while (rs.next()) {
        format.getField("column").addSelectionValue(rs.getString(META_DATA_FIELD_COLUMN_NAME), rs.getString(META_DATA_FIELD_COLUMN_NAME));
      }
      
      format.getField("storage").setDefault(storageContext.getPath());
      format.getField("table").setDefault(tableName);
      
      rs.close();
      closeConnection(connection);
      
      res = new SimpleDataTable(format);
      copyFilterConditionSet(storageContext, tableName, currentFilter, res);
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Copies conditions recursively and stamps storage path and table on every record, including
   * those in nested groups. The counter i pairs each copied record with the source record at the
   * same position, so it relies on copy keeping both count and order.
   */
  private void copyFilterConditionSet(Context storageContext, String tableName, DataTable currentFilter, DataTable newConditions) {
    DataTableReplication.copy(currentFilter, newConditions);
    
    int i = 0;
    
    for (DataRecord newConditionsRecord : newConditions) {
      newConditionsRecord.setValue("storage", storageContext.getPath());
      newConditionsRecord.setValue("table", tableName);
      
      DataRecord current = currentFilter.getRecord(i);
      ++i;
      
      DataTable newNestedConditions = new SimpleDataTable(newConditions.getFormat());
      DataTable currentConditions = current.getDataTable("nested");
      
      // Records with no nested conditions keep whatever copy put in their nested field.
      if (currentConditions == null) {
        continue;
      }
      
      copyFilterConditionSet(storageContext, tableName, currentConditions, newNestedConditions);
      newConditionsRecord.setValue("nested", newNestedConditions);
    }
  }
  
  @Override
  public DataTable sorting(CallerController caller, DataTable parameters) throws StorageException {
    String tableName = parameters.rec().getString("table");
    DataTable currentSorting = parameters.rec().getDataTable("sorting");
    
    DataTable res = null;
    
    try {
      Connection connection = getConnection();
      ResultSet rs = getColumns(connection, tableName);
      
      TableFormat format = StorageHelper.FORMAT_SORTING.clone();
      
      while (rs.next()) {
        String name = rs.getString(META_DATA_FIELD_COLUMN_NAME);
        format.getField("column").addSelectionValue(name);
      }
      
      rs.close();
      closeConnection(connection);
      
      res = new SimpleDataTable(format);
      
      for (DataRecord rec : currentSorting) {
        res.addRecord(rec.clone());
      }
      
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public DataTable operations(CallerController caller, DataTable parameters) throws StorageException {
    String tableName = parameters.rec().getString("table"); // table name
    String columnName = parameters.rec().getString("column"); // column name
    
    DataTable res = new SimpleDataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    Map<String, String> ops = new LinkedHashMap<String, String>();
    
    addOperationToList(ops, "IS_NULL");
    addOperationToList(ops, "IS_NOT_NULL");
    
    try {
      Connection connection = getConnection();
      DatabaseMetaData md = connection.getMetaData();
      
      ResultSet columnData = md.getColumns(null, null, processCase(tableName, md), columnName);
      // Only the first metadata row is used. An unknown column or an unlisted SQL type leaves just
      // the two null checks. A VARCHAR column gives 10 entries: 2 null checks plus 8 text
      // operations.
      if (columnData.next()) {
        int sqlType = columnData.getInt(META_DATA_FIELD_DATA_TYPE);
        
        switch (sqlType) {
          case Types.LONGNVARCHAR:
          case Types.NCHAR:
          case Types.NVARCHAR: // NVARCHAR в MS SQL является в Java типом -9
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
            addOperationToList(ops, "EQUALS");
            addOperationToList(ops, "DOES_NOT_EQUAL");
            addOperationToList(ops, "CONTAINS");
            addOperationToList(ops, "DOES_NOT_CONTAIN");
            addOperationToList(ops, "BEGINS_WITH");
            addOperationToList(ops, "DOES_NOT_BEGIN_WITH");
            addOperationToList(ops, "ENDS_WITH");
            addOperationToList(ops, "DOES_NOT_END_WITH");
            break;
          case Types.BIT:
          case Types.BOOLEAN:
            addOperationToList(ops, "EQUALS");
            addOperationToList(ops, "DOES_NOT_EQUAL");
            break;
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
            addOperationToList(ops, "EQUALS");
            addOperationToList(ops, "DOES_NOT_EQUAL");
            addOperationToList(ops, "IS_GREATER_THAN");
            addOperationToList(ops, "IS_GREATER_OR_EQUAL_THAN");
            addOperationToList(ops, "IS_LESS_THAN");
            addOperationToList(ops, "IS_LESS_OR_EQUAL_THAN");
            break;
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            addOperationToList(ops, "ON");
            addOperationToList(ops, "ON_OR_AFTER");
            addOperationToList(ops, "ON_OR_BEFORE");
            addOperationToList(ops, "LAST_HOUR");
            addOperationToList(ops, "THIS_HOUR");
            addOperationToList(ops, "NEXT_HOUR");
            addOperationToList(ops, "YESTERDAY");
            addOperationToList(ops, "TODAY");
            addOperationToList(ops, "TOMORROW");
            addOperationToList(ops, "LAST_WEEK");
            addOperationToList(ops, "THIS_WEEK");
            addOperationToList(ops, "NEXT_WEEK");
            addOperationToList(ops, "LAST_MONTH");
            addOperationToList(ops, "THIS_MONTH");
            addOperationToList(ops, "NEXT_MONTH");
            addOperationToList(ops, "LAST_YEAR");
            addOperationToList(ops, "THIS_YEAR");
            addOperationToList(ops, "NEXT_YEAR");
            addOperationToList(ops, "LAST_X_HOURS");
            addOperationToList(ops, "NEXT_X_HOURS");
            addOperationToList(ops, "LAST_X_DAYS");
            addOperationToList(ops, "NEXT_X_DAYS");
            addOperationToList(ops, "LAST_X_WEEKS");
            addOperationToList(ops, "NEXT_X_WEEKS");
            addOperationToList(ops, "LAST_X_MONTHS");
            addOperationToList(ops, "NEXT_X_MONTHS");
            addOperationToList(ops, "LAST_X_YEARS");
            addOperationToList(ops, "NEXT_X_YEARS");
            addOperationToList(ops, "IS_GREATER_THAN");
            addOperationToList(ops, "IS_GREATER_OR_EQUAL_THAN");
            addOperationToList(ops, "IS_LESS_THAN");
            addOperationToList(ops, "IS_LESS_OR_EQUAL_THAN");
            break;
          default:
            break;
        }
      }
      
      closeConnection(connection);
      
      for (Map.Entry<String, String> e : ops.entrySet()) {
        res.addRecord(new Object[]{e.getKey(), e.getValue()});
      }
      
      return res;
    } catch (Exception ex) {
      throw new StorageException(ex.getMessage(), ex);
    }
  }
  
  /**
   * A code that is missing from OPERATIONS is still listed, with a null description.
   */
  private void addOperationToList(Map<String, String> operations, String code) {
    operations.put(code, ViewFilterElement.OPERATIONS.get(code));
  }
  
  /**
   * Returns an open metadata result set for all columns of the table, which the caller must close.
   */
  private ResultSet getColumns(Connection connection, String tableName) throws SQLException {
    DatabaseMetaData md = connection.getMetaData();
    tableName = processCase(tableName, md);
    return md.getColumns(null, null, tableName, "%");
  }
  
  /**
   * Returns SQL metadata for a table column.
   *
   * @param viewSession - view session that caches the metadata, may be null
   * @param connection - database connection
   * @param table - table name
   * @param column - column name
   * @return column metadata, or null if the column was not found
   * @throws SQLException
   */
  public ColumnMetaData getColumnMetaData(SqlStorageSession viewSession, Connection connection, String table, String column) throws SQLException {
    ColumnMetaData cmd = viewSession != null ? viewSession.getColumnMetaData(column) : null;
    
    if (cmd == null) {
      cmd = new ColumnMetaData();
      table = processCase(table, connection.getMetaData());
      ResultSet columnData = connection.getMetaData().getColumns(null, null, table, column);
      
      if (!columnData.next()) {
        Log.VIEW.warn("No column metadata found for " + table + "." + column);
        columnData.close();
        return null;
      }
      
      cmd.setDataType(columnData.getInt(META_DATA_FIELD_DATA_TYPE));
      
      if (viewSession != null) {
        viewSession.setColumnMetaData(column, cmd);
      }
      
      columnData.close();
    }
    
    return cmd;
  }
  
  /**
   * Adapts a name to how the database stores unquoted identifiers. Mixed case is checked first, so
   * such databases keep the name as given, while "orders" on an upper-case database becomes
   * "ORDERS". Locale.ENGLISH keeps the case change independent of the server's default locale.
   */
  private String processCase(String tableName, DatabaseMetaData md) throws SQLException {
    if (md.storesMixedCaseIdentifiers()) {
      return tableName;
    }
    
    if (md.storesLowerCaseIdentifiers()) {
      return tableName.toLowerCase(Locale.ENGLISH);
    }
    
    if (md.storesUpperCaseIdentifiers()) {
      return tableName.toUpperCase(Locale.ENGLISH);
    }
    
    return tableName;
  }
  
  /**
   * Maps the SQL type of the table's first primary key column to a field format character through
   * TypeMapper. This character types the id fields of relation rows.
   */
  private char getPrimaryKeyFieldFormat(Connection connection, String tableName) throws SQLException {
    List<String> pkSet = getPrimaryKeysNames(connection, tableName);
    ColumnMetaData tablePrimaryKeyMetaData =  pkSet.size() > 0 ? getColumnMetaData(null, connection, tableName, pkSet.get(0)) : null;
    int sqlType = tablePrimaryKeyMetaData.getDataType();
    TypeMapper.Type type = TypeMapper.getTypeForSqlType(sqlType);
    
    return TypeMapper.getFieldFormatByType(type);
  }
  
  @Override
  public DataTable linkInstances(CallerController caller, DataTable parameters) throws StorageException {
    String table = parameters.rec().getString("table");
    String relatedTable = parameters.rec().getString("relatedTable");
    String relationName = parameters.rec().getString("relationName");
    DataTable relatedIds = parameters.rec().getDataTable("relatedIds");
    String relationTableName = "REL_" + table + "_" + relationName;
    // These 'S' defaults remain when the key type lookup throws an SQLException, which is only
    // logged.
    char tablePrimaryKeyType = 'S';
    char relatedTablePrimaryKeyType = 'S';
    
    try {
      Connection connection = getConnection();
      tablePrimaryKeyType = getPrimaryKeyFieldFormat(connection, table);
      relatedTablePrimaryKeyType = getPrimaryKeyFieldFormat(connection, relatedTable);
      closeConnection(connection);
    } catch (SQLException ex) {
      Log.VIEW.error("Get related tables primary keys type failed");
    }
    
    TableFormat mmRelationsFormat = new TableFormat();
    mmRelationsFormat.addField(FieldFormat.create("relation_id", 'L').setNullable(true));
    mmRelationsFormat.addField(FieldFormat.create("left_id", tablePrimaryKeyType));
    mmRelationsFormat.addField(FieldFormat.create("right_id", relatedTablePrimaryKeyType));
    DataTable mmRelations = new SimpleDataTable(mmRelationsFormat);
    
    for (DataRecord idRec : relatedIds) {
      DataRecord mmRecord = mmRelations.addRecord();
      mmRecord.setValue("left_id", idRec.getValue("instanceId"));
      mmRecord.setValue("right_id", idRec.getValue("relatedId"));
    }
    
    DataTable insertParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_INSERT);
    DataRecord rec = insertParameters.addRecord();
    rec.setValue("table", relationTableName);
    rec.setValue("values", mmRelations);
    // insert gets no id, so it opens and closes its own session over the relation table. Its list
    // of new ids is discarded.
    insert(caller, insertParameters);
    
    return null;
  }
  
  @Override
  public DataTable unlinkInstances(CallerController caller, DataTable parameters) throws StorageException {
    String table = parameters.rec().getString("table");
    String relationName = parameters.rec().getString("relationName");
    DataTable relatedIds = parameters.rec().getDataTable("relatedIds");
    String relationTableName = "REL_" + table + "_" + relationName;
    
    for (DataRecord idRec : relatedIds) {
      ViewFilterElement mmFilter = new ViewFilterElement();
      // A group element with two nested EQUALS conditions, one for each side of the pair.
      mmFilter.setType(1);
      ViewFilterElement leftFilter = new ViewFilterElement();
      leftFilter.setColumn("left_id");
      leftFilter.setOperation("EQUALS");
      leftFilter.setLogical(1);
      mmFilter.addNested(leftFilter);
      ViewFilterElement rigthFilter = new ViewFilterElement();
      rigthFilter.setColumn("right_id");
      rigthFilter.setOperation("EQUALS");
      rigthFilter.setLogical(1);
      mmFilter.addNested(rigthFilter);
      
      leftFilter.setValue(idRec.getValue("instanceId").toString());
      rigthFilter.setValue(idRec.getValue("relatedId").toString());
      
      DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
      DataRecord rec = openParameters.addRecord();
      rec.setValue("table", relationTableName);
      rec.setValue("filter", mmFilter.toDataTable());
      
      DataTable openResult = open(caller, openParameters);
      Long sessionID = openResult.rec().getLong("id");
      
      DataTable deleteParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_DELETE);
      rec = deleteParameters.addRecord();
      rec.setValue("id", sessionID);
      DataTable rowList = new SimpleDataTable(StorageHelper.FORMAT_ROWLIST);
      rowList.addRecord(new Object[]{1});
      rec.setValue("rowList", rowList);
      delete(caller, deleteParameters);
      // delete leaves sessions it was given open, so the per-pair session is closed here.
      close(caller, sessionID);
    }
    
    return null;
  }
  
  /**
   * open with getData reads all rows and closes its session itself, so only the data table comes
   * back and no id needs closing.
   */
  private DataTable getManyToManyRelationsList(CallerController caller, Object instanceId, String tableName, boolean isRelationOwner) throws StorageException {
    ViewFilterElement filter = createMmFilter(instanceId, isRelationOwner);
    DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
    DataRecord rec = openParameters.addRecord();
    rec.setValue("table", tableName);
    rec.setValue("filter", filter.toDataTable());
    rec.setValue("getData", true);
    DataTable openResult = open(caller, openParameters);
    
    return openResult.rec().getDataTable("data");
  }
  
  /**
   * The owning side matches its id in left_id, the other side in right_id.
   */
  private ViewFilterElement createMmFilter(Object instanceId, boolean isRelationOwner) {
    ViewFilterElement filter = new ViewFilterElement();
    
    if (isRelationOwner) {
      filter.setColumn("left_id");
    } else {
      filter.setColumn("right_id");
    }
    
    filter.setOperation("EQUALS");
    filter.setValue(instanceId.toString());
    
    return filter;
  }
  
  /**
   * Builds a filter over the table's first primary key column with one nested element per relation
   * row, taking the id from the opposite relation column. When there are no relation rows, one
   * element with an empty value is added so the group is not empty. The connection is used only
   * for the key lookup and is closed before the filter is built.
   */
  private DataTable createMmStorageFilter(DataTable data, String tableName, boolean isRelationOwner, boolean linked) throws SQLException {
    DataTable mmStorageFilters = new SimpleDataTable(ViewFilterElement.FORMAT);
    DataRecord mmStorageFiltersRec = mmStorageFilters.addRecord();
    mmStorageFiltersRec.setValue("type", 1);
    
    DataTable nestedStorageFilters = new SimpleDataTable(ViewFilterElement.FORMAT);
    Connection connection = getConnection();
    List<String> primaryKeys = getPrimaryKeysNames(connection, tableName);
    closeConnection(connection);
    
    if (data.getRecordCount().intValue() == 0) {
      addManyToManyFilter(nestedStorageFilters, primaryKeys.get(0), "", linked);
    }
    
    String mmId = isRelationOwner ? "right_id" : "left_id";
    
    for (DataRecord rec : data) {
      addManyToManyFilter(nestedStorageFilters, primaryKeys.get(0), rec.getValue(mmId).toString(), linked);
    }
    
    mmStorageFiltersRec.setValue("nested", nestedStorageFilters);
    
    return mmStorageFilters;
  }
  
  /**
   * Linked mode adds EQUALS elements with logical 2, and unlinked mode adds DOES_NOT_EQUAL
   * elements with logical 1. For linked ids 3 and 8 this gives two EQUALS elements on the key
   * column.
   */
  private void addManyToManyFilter(DataTable mmStorageFilters, String primaryKey, String value, boolean linked) {
    DataRecord filterElement = new DataRecord(ViewFilterElement.FORMAT);
    filterElement.setValue("column", primaryKey);
    filterElement.setValue("value", value);
    
    if (linked) {
      filterElement.setValue("operation", "EQUALS");
      filterElement.setValue("logical", 2);
    } else {
      filterElement.setValue("operation", "DOES_NOT_EQUAL");
      filterElement.setValue("logical", 1);
    }
    
    mmStorageFilters.addRecord(filterElement);
  }
  
  @Override
  public DataTable linkedInstancesFilter(CallerController caller, DataTable parameters) throws StorageException {
    Object id = parameters.rec().getString("instanceId");
    String table = parameters.rec().getString("table");
    String relatedTable = parameters.rec().getString("relatedTable");
    String relationName = parameters.rec().getString("relationName");
    Boolean isRelationOwner = parameters.rec().getBoolean("relationOwner");
    Boolean linked = parameters.rec().getBoolean("getRelated");
    // The relation table is named after the owning side. With table "device", relatedTable
    // "group", relation "members" and relationOwner false, the name is REL_group_members.
    String relationTableName = "REL_" + (isRelationOwner ? table : relatedTable) + "_" + relationName;
    
    try {
      Connection connection = getConnection();
      char tablePrimaryKeyType = getPrimaryKeyFieldFormat(connection, isRelationOwner ? table : relatedTable);
      id = FieldFormat.create("_", tablePrimaryKeyType).checkAndConvertValue(id, false);
      closeConnection(connection);
      
      DataTable data = getManyToManyRelationsList(caller, id, relationTableName, isRelationOwner);
      
      return createMmStorageFilter(data, table, isRelationOwner, linked);
    } catch (Exception ex) {
      Log.DATATABLEEDITOR.warn(ex.getMessage(), ex);
    }
    
    return null;
  }
  
  @Override
  public DataTable getFormat(CallerController caller, DataTable parameters) throws StorageException {
    String table = parameters.rec().getString("table");
    
    DataTable openParameters = new SimpleDataTable(StorageHelper.FIFT_STORAGE_OPEN);
    openParameters.addRecord().setValue("table", table);
    DataTable openResult = open(caller, openParameters);
    Long sessionId = openResult.rec().getLong("id");
    SqlStorageSession viewSession = retrieveViewSession(caller, sessionId, true);
    
    TableFormat tableFormat = null;
    ResultSet rs = viewSession.getResultSet();
    
    try {
      ResultSetMetaData rsmd = rs.getMetaData();
      Collection<FieldDescriptor> fields = DataTableWrappingUtils.extractResultSetFields(rsmd, false);
      tableFormat = DataTableSqlHelper.createTableFormat(fields, caller);
    } catch (SQLException ex) {
      throw new StorageException(ex.getMessage(), ex);
    } finally {
      close(caller, sessionId);
    }
    
    return new SimpleDataTable(tableFormat);
  }
  
  /**
   * Narrows the registered session to SqlStorageSession. A different session type under the same
   * id fails with a ClassCastException.
   */
  public static SqlStorageSession retrieveViewSession(CallerController caller, long id, boolean failIfNotFound) throws StorageException {
    return (SqlStorageSession) AbstractStorageImplementation.retrieveViewSession(caller, id, failIfNotFound);
  }
  
  @Override
  protected abstract SqlStorageSession createViewSession() throws SQLException;
  
  @Override
  protected abstract DaoFactory getDaoFactory();
  
  /**
   * Each operation takes its own connection here. Sessions from open keep theirs inside the result
   * set, while metadata calls release theirs with closeConnection.
   */
  protected abstract Connection getConnection() throws SQLException;
  
  protected abstract void closeConnection(Connection connection) throws SQLException;
  
}
