/*
 * Copies data read from server contexts into temporary SQL tables through batched prepared
 * inserts. For each descriptor, pump builds the column list, gets the matching contexts and hands
 * them to fillFromContexts. fillFromContexts first loads uncached values from distributed contexts
 * in parallel into the shared DataCache. It then reads each member's table from the cache or
 * directly, binds its values to insert parameters by column position, and queues rows with
 * addBatch. Problems reading contexts are collected as SQLWarnings instead of aborting the run.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityFieldReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFunctionReference;
import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.query.TypeMapper.Type;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.hsqldb.jdbc.JDBCPreparedStatement;

abstract class DataPump {
    /**
     * Joins alias, member name and field name into column names. For example, alias "t", member
     * "value" and field "name" give "t$value$name".
     */
    public static final String SEPARATOR = "$";
    public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
    public static final String PARENT_ID_COLUMN = "PARENT_ID";
    public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";
    
    /**
     * Fixed 1-based parameter positions that setupSpecialFields fills with the context path,
     * parent path and record index.
     */
    private final static int CONTEXT_ID_FIELD_INDEX = 1;
    private final static int PARENT_ID_FIELD_INDEX = 2;
    private final static int RECORD_INDEX_FIELD_INDEX = 3;

    /**
     * Returns the sum of the update counts reported by executeBatch across all descriptors, not
     * the number of rows queued.
     */
    public static int pump(Connection conn, List<ContextDescriptor> descriptors, DataCache dataCache, Map<String, Map<String, ContextEntityFieldReference>> tableInfo, SQLWarnings warnings, CallerController callerController) throws java.sql.SQLException, ContextException {
        int totalInsertCount = 0;
        for (ContextDescriptor cd : descriptors) {
            // Column order here fixes the parameter positions that getCurrentFieldIndex computes
            // later.
            Map<String, Type> fields = tableInfoToUpperCase(tableInfo, cd);
            List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);
            // An empty context list still prepares the statement, but no rows are queued and no
            // batch is executed.
            if (contexts.isEmpty()) {
                SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnMissingContext"), SQLWarning.Type.MISSING_CONTEXT, cd.getContextMask());
                warnings.addWarning(warning);
            }
            String insertSql = TableHelper.getInsertSQL(cd.getTableName(), fields.keySet());
            Set<ContextEntityReference> members = cd.getMembers();
            PreparedStatement pst = null;
            try {
                pst = conn.prepareStatement(insertSql);
                int insertCount = fillFromContexts(pst, contexts, cd.getAlias(), members, dataCache, warnings, fields, callerController);
                // The batch runs only when at least one row was queued, so a descriptor that
                // produced no rows adds no debug warning.
                if (insertCount > 0) {
                    int[] res = pst.executeBatch();
                    int sum = 0;
                    for (int i = 0; i < res.length; i++) {
                        sum += res[i];
                    }
                    warnings.addWarning(new SQLWarning("Inserted " + sum + " records into temporary table " + cd.getTableName(), SQLWarning.Type.DEBUG, cd.getContextMask()));
                    totalInsertCount += sum;
                }
            } catch (java.sql.SQLException ex) {
                // Wraps the failure with the SQL text and keeps the original SQL state and cause.
                // The finally block still closes the statement.
                throw new java.sql.SQLException("Error executing insert operation '" + insertSql + "': " + ex.getMessage(), ex.getSQLState(), ex);
            } finally {
                if (pst != null)
                    pst.close();
            }
        }
        return totalInsertCount;
    }
    
    /**
     * Returns an empty map when tableInfo has no entry for the table. Keys that collide after
     * upper-casing keep the first key's position but take the later entry's type.
     */
    private static Map<String, Type> tableInfoToUpperCase(Map<String, Map<String, ContextEntityFieldReference>> tableInfo, ContextDescriptor cd) {
        Map<String, ContextEntityFieldReference> fieldInfo = tableInfo.get(cd.getTableName());
        if (fieldInfo == null)
            fieldInfo = Collections.emptyMap();
        Map<String, Type> fields = new LinkedHashMap<>();
        for (Map.Entry<String, ContextEntityFieldReference> entry : fieldInfo.entrySet()) {
            fields.put(entry.getKey().toUpperCase(Locale.ENGLISH), entry.getValue().getType());
        }
        return fields;
    }
    
    /**
     * With one member, each data record becomes its own row. With several members, all members of
     * a context share one row that is queued after the member loop. In that case each record
     * rebinds the same parameters, so the last record's values are the ones inserted.
     */
    protected static int fillFromContexts(PreparedStatement pst, List<Context> contexts, String alias, Set<ContextEntityReference> members, DataCache dataCache, SQLWarnings warnings, Map<String, Type> fields, CallerController callerController) throws ContextException, java.sql.SQLException {
        // Must run before the loop so that distributed contexts are served from the cache rather
        // than fetched one by one.
        concurrentlyPreloadFromSlowSources(contexts, members, dataCache, warnings, callerController);
        int insertCount = 0;

        for (Context context : contexts) {
            DataTable data = null;
            boolean multiEntityContextReference = members.size() > 1;

            // Not reset between records or members. Once any field binds a value with a mapped SQL
            // type, later rows of the same context are also queued.
            boolean hasDataRecords = false;


            for (ContextEntityReference member : members) {
                if (dataCache.has(context.getPath(), member))
                    data = dataCache.get(context.getPath(), member);
                else
                    data = fetchValue(context, member, callerController, warnings);
                
                // A multi-record table cannot share one row with other members, so it is stored
                // whole as encoded text in a single alias$member column.
                boolean wrappedDatatable = multiEntityContextReference && data != null && !data.getFormat().isSingleRecord();

                if (wrappedDatatable) {
                    //wrapped datatable in a single record
                    if (!member.isWrapped()) {
                        throw new AssertionError();
                    }

                    String fullFieldName = alias + SEPARATOR + member.getName();
                    int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
                    if (data == null) {
                        pst.setNull(currentFieldIndex, Types.NULL);
                    } else {
                        pst.setString(currentFieldIndex, data.encode(new ClassicEncodingSettings(false)));
                    }
                } else {
                    Set<ContextEntityFieldReference> fieldRefs = member.getFields();
                    int recordIndex = 0;
                    if (data != null && data.getRecordCount() > 0) {
                        for (DataRecord dataRecord : data) {
                            for (ContextEntityFieldReference fieldRef : fieldRefs) {
                                String fullFieldName = alias + SEPARATOR + member.getName() + SEPARATOR + fieldRef.getName();
                                // Rebinding the special columns for every field is harmless
                                // because the values stay the same within one record.
                                setupSpecialFields(pst, context, recordIndex, data.getFormat(), fieldRef.getName());
                                int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
                                hasDataRecords |= setupDataFields(pst, dataRecord, fieldRef.getName(), fieldRef.getType(), currentFieldIndex);
                            }

                            if (hasDataRecords && !multiEntityContextReference) {
                                addBatch(pst);
                                insertCount++;
                            }
                            recordIndex++;
                        }
                    }
                }
            }

            if (hasDataRecords && multiEntityContextReference) {
                addBatch(pst);
                insertCount++;
            }
        }
        return insertCount;
    }

    /**
     * Only uncached members of distributed contexts get a task. When the context manager supplies
     * an executor, invokeAll blocks until every task ends, so the cache is complete before filling
     * starts. DataCache and SQLWarnings are then used from several threads. Without an executor,
     * the tasks run one after another on the calling thread.
     */
    private static void concurrentlyPreloadFromSlowSources(final List<Context> contexts, final Set<ContextEntityReference> members, final DataCache dataCache, final SQLWarnings warnings, final CallerController callerController) throws SQLException {
        List<Callable<Object>> tasks = new LinkedList<>();

        for (final Context context : contexts) {
            for (final ContextEntityReference member : members) {
                if (!dataCache.has(context.getPath(), member) && context.isDistributed()) {
                    Callable<Object> task = new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            DataTable data = fetchValue(context, member, callerController, warnings);
                            dataCache.put(context.getPath(), member, data);
                            return null;
                        }
                    };
                    tasks.add(task);
                }
            }
        }
        try {
            ContextManager contextManager = Server.getContextManager();
            ExecutorService executorService = contextManager != null ? contextManager.getExecutorService() : null;
            if (executorService != null) {
                executorService.invokeAll(tasks);
            } else {
                for (Callable<Object> task : tasks) {
                    task.call();
                }
            }

        } catch (Exception ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Functions are called with their stored parameters. Variables return null when the context
     * does not define them. Any exception becomes a GETTER_EXCEPTION warning and a null result, so
     * the affected columns end up NULL instead of failing the query.
     */
    static DataTable fetchValue(Context context, ContextEntityReference member, CallerController callerController, SQLWarnings warnings) {
        try {
            if (member instanceof ContextFunctionReference) {
                ContextFunctionReference fRef = (ContextFunctionReference) member;
                return ContextHelper.callFunction(context, fRef.getName(), fRef.getParameters(), callerController);
            } else {
                if (context.getVariableDefinition(member.getName()) == null)
                    return null;
                return context.getVariable(member.getName(), callerController);
            }
        } catch (Exception ex) {
            SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnGetterException") + member.getName(), SQLWarning.Type.GETTER_EXCEPTION, context.getPath());
            warning.setCause(ex);
            warnings.addWarning(warning);
            return null;
        }
    }

    /**
     * Returns true only when the record has the field and its format maps to an SQL type. Values
     * without a mapped type are still bound as strings but return false.
     */
    private static boolean setupDataFields(PreparedStatement pst, DataRecord dataRecord, String fieldName, Type fieldType, int currentFieldIndex) throws java.sql.SQLException {
        TableFormat rf = dataRecord.getFormat();
        boolean hasDataRecords = false;
        if (!rf.hasField(fieldName)) {
            pst.setNull(currentFieldIndex, Types.NULL);
        } else {
            FieldFormat ff = rf.getField(fieldName);
            Type contextFieldType = TypeMapper.getSqlTypeForFieldFormat(ff.getType());
            Object value = dataRecord.getValue(fieldName);
            if (contextFieldType != null) {
                hasDataRecords = true;
                if (value == null) {
                    pst.setNull(currentFieldIndex, Types.NULL);
                } else if (contextFieldType == fieldType) {
                    if (value instanceof Date)
                        value = new Timestamp(((Date) value).getTime());
                    if (value instanceof DataTable)
                        value = ((DataTable) value).encode();
                    pst.setObject(currentFieldIndex, value);
                } else {
                    // When the types differ, only VARCHAR columns can take the value, as its
                    // string form. Other column types get NULL.
                    if (fieldType == Type.VARCHAR) {
                        String stringValue = ff.valueToString(value);
                        pst.setString(currentFieldIndex, stringValue);
                    } else {
                        pst.setNull(currentFieldIndex, Types.NULL);
                    }
                }
            } else {
                String stringValue = ff.valueToString(value);
                pst.setString(currentFieldIndex, stringValue);
            }
        }
        return hasDataRecords;
    }

    /**
     * Without a parent, the PARENT_ID parameter stays unset and fillMissingParameters later binds
     * it to NULL. RECORD_INDEX is set only when the field exists in the record format.
     */
    private static void setupSpecialFields(PreparedStatement pst, Context context, int recordIndex, TableFormat rf, String fieldName) throws java.sql.SQLException {
        pst.setString(CONTEXT_ID_FIELD_INDEX, context.getPath());
        Context parentContext = context.getParent();
        if (parentContext != null) {
            pst.setString(PARENT_ID_FIELD_INDEX, parentContext.getPath());
        }
        if (rf.hasField(fieldName)) {
            pst.setInt(RECORD_INDEX_FIELD_INDEX, recordIndex);
        }
    }

    /**
     * Returns the 1-based position of the first key that matches case-insensitively. For keys [A,
     * B, C] and name "b", the result is 2. With an empty map the count stays 0 and the method
     * throws.
     */
    private static int getCurrentFieldIndex(Map<String, Type> fields, String fullFieldName) {
        int currentFieldIndex = 0;
        for (String key : fields.keySet()) {
            currentFieldIndex++;
            if (key.equalsIgnoreCase(fullFieldName))
                break;
        }
        if (currentFieldIndex == 0)
            throw new IllegalStateException("Column not found: " + fullFieldName);
        return currentFieldIndex;
    }
    
    /**
     * Unset parameters are bound to NULL before queuing. Clearing afterwards lets the next row
     * start with every parameter unset, so values from the previous row are not reused.
     */
    private static void addBatch(PreparedStatement pst) throws java.sql.SQLException {
        fillMissingParameters(pst);
        pst.addBatch();
        pst.clearParameters();
    }

    //sets every parameter not yet assigned to NULL, reading HSQLDB's internal parameterSet flags
    private static void fillMissingParameters(PreparedStatement pst) {
        try {
            // This reflective read works only when the statement is an HSQLDB
            // JDBCPreparedStatement. Any other driver ends in the IllegalStateException below.
            Field f = JDBCPreparedStatement.class.getDeclaredField("parameterSet");
            f.setAccessible(true);
            boolean[] parameterSet = (boolean[]) f.get(pst);  
            // Array slot i corresponds to JDBC parameter i + 1, because JDBC parameters are
            // 1-based.
            for (int i = 0; i < parameterSet.length; i++) {
                if (!parameterSet[i])
                    pst.setNull(i + 1, Types.NULL);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
