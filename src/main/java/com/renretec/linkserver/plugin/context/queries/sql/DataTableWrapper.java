/*
 * Converts the JDBC result set of an SQL query over contexts into a DataTable, and writes an
 * edited table back into context variables. wrap reads column metadata through
 * extractResultSetFields and has createTableFormat resolve each column to a field format, then
 * copies the rows column by column. The format comes from the queried contexts' variable or
 * function definitions, or else from cached values. Column names join a context alias and a member
 * with '$', and the alias's CONTEXT_ID and RECORD_INDEX columns record where a row came from; data
 * fields without them are made read-only. unwrap reverses the process: it unescapes field names,
 * groups values per context and variable in a TemporaryDataMap, and sets each writable variable.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFunctionReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.aggregate.common.query.DataTableWrappingUtils;
import com.renretec.aggregate.common.query.FieldDescriptor;
import com.renretec.linkserver.query.FormatHelper;
import com.renretec.aggregate.common.query.TypeMapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class DataTableWrapper
{
    /**
     * Builds the table format first, which also stores each column's format on its
     * FieldDescriptor, then reads every row. The warnings collector must be non-null here, because
     * a column without a format adds a warning to it.
     */
    public static DataTable wrap(SelectStatement st, ResultSet rs, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws SQLException
    {
        ResultSetMetaData rsmd = rs.getMetaData();
        Collection<FieldDescriptor> fields = extractResultSetFields(rsmd, true);

        TableFormat rf = createTableFormat(st, fields, dataCache, warnings, callerController);

        DataTable dataTable = new DataTable(rf);

        Set<String> missingColumns = new HashSet<String>();

        while (rs.next())
        {
            DataRecord rec = dataTable.addRecord();
            // columnIndex counts every descriptor, including skipped ones, so it stays equal to
            // the 1-based JDBC column position; this relies on the descriptors keeping the result
            // set's column order.
            int columnIndex = 0;
            for (FieldDescriptor fd : fields)
            {
                columnIndex++;
                String columnName = fd.getColumnName();

                FieldFormat ff = fd.getFormat();
                // A null format means createTableFormat could not resolve the column, so its value
                // is dropped; the warning is issued once per column name, not once per row.
                if (ff == null)
                {
                    if (!missingColumns.contains(columnName))
                    {
                        missingColumns.add(columnName);
                        warnings.addWarning("No field format found for column: " + columnName + " (" + fd.getFieldName() + ")");
                    }

                    continue;
                }

                Object value = DataTableWrappingUtils.getFieldValue(rs, columnIndex, ff);

                // Non-nullable fields receive the format's default value in place of SQL NULL.
                if (value == null && !ff.isNullable())
                    value = ff.getDefaultValueCopy();

                rec.setValue(ff.getName(), value);
            }
        }

        if (!dataTable.getFormat().isReadonly())
        {
            dataTable.fixRecords();
        }

        return dataTable;
    }

    /**
     * Chooses a format for each column from its name: writeback metadata columns, plain select
     * aliases resolved through the statement, or alias$member names resolved against the
     * statement's context descriptors. A column that resolves to nothing is left out of the format
     * and keeps a null format on its descriptor, which wrap later reports.
     */
    private static TableFormat createTableFormat(SelectStatement st, Collection<FieldDescriptor> fields, DataCache dataCache, SQLWarnings warnings, CallerController callerController)
    {
        TableFormat rf = new TableFormat();
        for (FieldDescriptor fd : fields)
        {
            FieldFormat ff = null;

            String columnName = fd.getColumnName();

            // Metadata columns such as DEV$CONTEXT_ID become hidden read-only fields; they are
            // tested first, so a name like DEV$RECORD_INDEX never reaches the '$' branch.
            if (columnName.endsWith("CONTEXT_ID") || columnName.endsWith("PARENT_ID") || columnName.endsWith("RECORD_INDEX"))
            {
                ff = createSpecialFieldFormat(columnName, fd);
            } else if (columnName.indexOf("$".charAt(0)) < 0)
            {
                // Without a '$' the column is a select alias, looked up in lowercase; the
                // referenced member's own field name becomes the field name, and the resulting
                // format's description is cleared.
                ContextReference ref = st.getColumnAlias(columnName.toLowerCase(Locale.ENGLISH));

                if (ref != null)
                {
                    ff = getDataFieldFormat(columnName, dataCache, callerController, ref.getField(), ref.getContextDescriptor(), ref.getMemberReference());
                    if (ff != null)
                        ff.setDescription(null);
                }

                // When the alias is unknown or yields no format, the column becomes a read-only
                // field typed from its JDBC type, so a computed column still appears in the table.
                if (ff == null)
                {
                    ff = createComplexFieldFormat(fd.getFieldName(), fd.getType());
                }
            } else
                ff = getDataFieldFormat(columnName, fd.getFieldName(), st.getContextDescriptors(), dataCache, callerController);

            // Unresolved columns are skipped here, and their descriptor keeps a null format.
            if (ff == null)
                continue;

            fd.setFormat(ff);
            rf.addField(ff);
        }

        //validate field formats
        for (FieldFormat ff : rf)
        {
            String name = ff.getName();

            // Validation concerns only alias$member data fields. A field is made read-only unless
            // its alias also has both CONTEXT_ID and RECORD_INDEX columns, because without them
            // fillWithRecordData cannot tell which context and row to write to.
            if (!isDataField(name))
                continue;

            if (hasWritebackMetadata(rf, name))
                continue;

            // no context or record index, so no writeback is possible -> need to declare as read-only

            ff.setReadonly(true);

            // Unlike wrap, this step accepts a null warnings collector.
            if (warnings != null)
            {
                SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnNoFieldMetadata") + name, SQLWarning.Type.MISSING_METADATA, null);
                warnings.addWarning(warning);
            }
        }

        return rf;
    }

    /**
     * Builds a visible, read-only field whose type char is mapped from the SQL type; it is used
     * for columns that no context definition describes.
     */
    public static FieldFormat createComplexFieldFormat(String fieldName, TypeMapper.Type fieldType)
    {
        FieldFormat ff;

        ff = FieldFormat.create(fieldName, TypeMapper.getFieldFormatByType(fieldType));
        ff.setHidden(false);
        ff.setReadonly(true);

        return ff;
    }

    /**
     * RECORD_INDEX columns become integers, and CONTEXT_ID or PARENT_ID columns become strings;
     * all of them are hidden and read-only.
     */
    private static FieldFormat createSpecialFieldFormat(String columnName, FieldDescriptor fd)
    {
        char fieldType;
        if (columnName.endsWith("RECORD_INDEX"))
            fieldType = TypeMapper.getFieldFormatByType(TypeMapper.Type.INTEGER);
        else
            fieldType = TypeMapper.getFieldFormatByType(TypeMapper.Type.VARCHAR);

        FieldFormat ff = FieldFormat.create(fd.getFieldName(), fieldType);
        ff.setReadonly(true);
        ff.setHidden(true);

        return ff;
    }

    /**
     * Splits DEV$STATUS$VALUE into alias DEV and member STATUS, and DEV$STATUS into alias DEV and
     * member STATUS. Text after a last, second '$' names the member's field, which getFieldFormats
     * matches later. With three or more '$', the member keeps the middle '$' signs. Returns null
     * if the alias or the member is unknown.
     */
    private static FieldFormat getDataFieldFormat(String columnName, String fieldName, List<ContextDescriptor> descriptors, DataCache dataCache, CallerController callerController)
    {
        String tableName = columnName.substring(0, columnName.indexOf("$".charAt(0)));
        String memberName;
        if (columnName.indexOf("$".charAt(0)) == columnName.lastIndexOf("$".charAt(0)))
            memberName = columnName.substring(columnName.indexOf("$".charAt(0)) + 1, columnName.length());
        else
            memberName = columnName.substring(columnName.indexOf("$".charAt(0)) + 1, columnName.lastIndexOf("$".charAt(0)));

        ContextDescriptor cd = ContextHelper.getContextDescriptorByAlias(tableName, descriptors);
        if (cd == null)
            return null;

        ContextEntityReference member = ContextHelper.getMemberByName(memberName, cd);
        if (member == null)
            return null;

        return getDataFieldFormat(columnName, dataCache, callerController, fieldName, cd, member);
    }

    /**
     * A wrapped member becomes one table-typed field holding the whole value. Otherwise the
     * matching field's formats from all contexts are merged by FormatHelper, and null is returned
     * when no context supplies one.
     */
    private static FieldFormat getDataFieldFormat(String columnName, DataCache dataCache, CallerController callerController, String fieldName, ContextDescriptor cd, ContextEntityReference member)
    {
        if (member.isWrapped())
            return createWrappedTableFormat(fieldName, cd, member, dataCache, callerController);

        Collection<FieldFormat> fieldFormats = getFieldFormats(columnName, cd, member, dataCache, callerController);
        if (fieldFormats.isEmpty())
            return null;
        FieldFormat ff = FormatHelper.mergeFormats(fieldName, fieldFormats);

        return ff;
    }

    /**
     * Combines metadata from every context the descriptor matches: descriptions and help texts are
     * deduplicated in first-seen order and joined with ", ". Contexts with no obtainable table
     * format are ignored.
     */
    private static FieldFormat createWrappedTableFormat(String fieldName, ContextDescriptor cd, ContextEntityReference member, DataCache dataCache, CallerController callerController)
    {
        List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);

        String memberName = member.getName();
        boolean isFunction = member instanceof ContextFunctionReference;

        boolean readonly = false;
        Set<String> descriptions = new LinkedHashSet<String>();
        Set<String> helps = new LinkedHashSet<String>();

        for (Context context : contexts)
        {
            TableFormat rf = extractTableFormat(context, member, dataCache);
            if (rf == null)
                continue;

            // The flag first accumulates read-only tables, but the branches below can override it.
            // A function definition always forces read-only, while a variable definition assigns
            // the flag from its writability, so the last context with a variable definition
            // decides.
            readonly |= rf.isReadonly();

            if (isFunction)
            {
                FunctionDefinition fDef = context.getFunctionDefinition(memberName);
                if (fDef != null)
                {
                    descriptions.add(fDef.getDescription());
                    helps.add(fDef.getHelp());
                    readonly = true;
                }
            } else
            {
                VariableDefinition vDef = context.getVariableDefinition(memberName);
                if (vDef != null)
                {
                    descriptions.add(vDef.getDescription());
                    helps.add(vDef.getHelp());
                    readonly = !vDef.isWritable();
                }
            }
        }

        // 'T' is the data table field type
        FieldFormat ff = FieldFormat.create(fieldName, 'T');
        ff.setReadonly(readonly);
        ff.setDescription(StringUtils.print(descriptions, ", ", true));
        ff.setHelp(StringUtils.print(helps, ", ", true));

        return ff;
    }

    /**
     * fieldName holds the full column name. In each context, the first field whose name matches
     * the part after a '$' (ignoring case) is taken; for example, column DEV$STATUS$VALUE matches
     * field value. The set keeps one entry for formats that are equal.
     */
    private static Collection<FieldFormat> getFieldFormats(String fieldName, ContextDescriptor cd, ContextEntityReference member, DataCache dataCache, CallerController callerController)
    {
        Set<FieldFormat> fieldFormats = new HashSet<FieldFormat>();
        List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);

        for (Context context : contexts)
        {
            TableFormat rf = extractTableFormat(context, member, dataCache);

            if (rf == null)
                continue;

            List<FieldFormat> ffs = rf.getFields();
            for (FieldFormat ff : ffs)
            {
                if (fieldName.toUpperCase(Locale.ENGLISH).endsWith("$" + ff.getName().toUpperCase(Locale.ENGLISH)))
                {
                    fieldFormats.add(ff);
                    break;
                }
            }
        }

        return fieldFormats;
    }

    /**
     * Looks for the member's table format in the context definition, using a function's output
     * format or a variable's format. If neither exists, it falls back to the format of the value
     * held in dataCache for the context path. Function results and non-writable variables get
     * every field marked read-only, and null means no format was found.
     */
    private static TableFormat extractTableFormat(Context context, ContextEntityReference member, DataCache dataCache)
    {
        // Starts as true, so functions, and members whose variable definition is missing, are
        // treated as read-only.
        boolean readonly = true;
        TableFormat rf = null;

        if (member instanceof ContextFunctionReference)
        {
            FunctionDefinition fDef = context.getFunctionDefinition(member.getName());
            if (fDef != null)
                rf = fDef.getOutputFormat() != null ? fDef.getOutputFormat().clone() : null;
        } else
        {
            VariableDefinition vDef = context.getVariableDefinition(member.getName());
            if (vDef != null)
            {
                rf = vDef.getFormat() != null ? vDef.getFormat().clone() : null;
                readonly = !vDef.isWritable();
            }
        }

        // no table format in the context definition?
        // obtain it from context value
        if (rf == null)
        {
            DataTable data = dataCache.get(context.getPath(), member);
            if (data != null)
                rf = data.getFormat();
            if (rf == null)
                return null;
        }

        if (readonly)
        {
            rf = rf.clone();
            for (FieldFormat ff : rf)
            {
                ff.setReadonly(true);
            }
        }
        return rf;
    }

    /**
     * Builds one descriptor per result column, in column order, which wrap's index counting relies
     * on. Column names are case-normalized for matching, while the field name comes from the label
     * through escapeColumnName. Empty or null names are replaced through generateUniqueName, using
     * the descriptors built so far.
     */
    public static List<FieldDescriptor> extractResultSetFields(ResultSetMetaData rsmd, boolean uppercase) throws SQLException
    {
        List<FieldDescriptor> result = new LinkedList<FieldDescriptor>();

        int columnCount = rsmd.getColumnCount();
        // JDBC column indexes start at 1.
        for (int i = 1; i <= columnCount; i++)
        {
            String colName = rsmd.getColumnName(i);
            String colLabel = rsmd.getColumnLabel(i);

            if (colName == null || colName.length() == 0)
                colName = DataTableWrappingUtils.generateUniqueName(result, i, colName);

            colName = uppercase ? colName.toUpperCase(Locale.ENGLISH) : colName.toLowerCase(Locale.ENGLISH);

            int sqlType = rsmd.getColumnType(i);
            TypeMapper.Type type = TypeMapper.getTypeForSqlType(sqlType);
            String fieldName = DataTableWrappingUtils.escapeColumnName(colLabel);

            FieldDescriptor fd = new FieldDescriptor(colName, fieldName, colLabel, type);

            result.add(fd);
        }

        return result;
    }

    /**
     * Unwraps modified dataTable and writes modified data into the corresponding context's variables.
     *
     * @param sourceDataTable manipulated data table that should be unwrapped
     * @param contextManager  contextManager
     * @throws com.renretec.aggregate.common.context.ContextException in case of any error while unwrapping
     */
    public static void unwrap(DataTable sourceDataTable, final ContextManager contextManager, final CallerController callerController) throws ContextException
    {
        if (sourceDataTable == null)
            throw new IllegalArgumentException("sourceDataTable is null");

        final TableFormat rf;
        // Fields are renamed to their unescaped form, so devStatus becomes DEV$STATUS and names
        // regain the alias$member shape that the writeback helpers parse.
        rf = sourceDataTable.getFormat().clone();
        for (FieldFormat ff : rf)
        {
            rf.renameField(ff.getName(), unescapeColumnName(ff.getName()));
        }

        DataTable dataTable = new DataTable(rf);

        // Values are copied into the renamed table by pairing each source field with its unescaped
        // name.
        for (DataRecord rec : sourceDataTable)
        {
            DataRecord targetRecord = dataTable.addRecord();

            for (FieldFormat ff : rec.getFormat())
            {
                String name = ff.getName();
                targetRecord.setValue(unescapeColumnName(name), rec.getValue(name));
            }
        }

        // Every row is collected before any variable is written; the visitor then receives the
        // gathered records for each context id and variable name.
        final TemporaryDataMap tempData = new TemporaryDataMap();

        for (DataRecord rec : dataTable)
        {
            fillWithRecordData(rec, tempData);
        }

        tempData.process(new TemporaryDataMap.TemporaryDataVisitor()
        {
            @Override
            public void visit(String contextId, String varName, Collection<DataRecord> dataRecords)
            {
                // Contexts that cannot be found for this caller, and variables that are missing or
                // not writable, are skipped silently.
                Context context = contextManager.get(contextId, callerController);
                if (context == null)
                    return;

                VariableDefinition varDef = ContextHelper.getVariableDefByName(callerController, varName, context);
                if (varDef == null || !varDef.isWritable())
                    return;

                TableFormat varRf = varDef.getFormat();
                // If the definition declares no format, the current value's format is used.
                // Checked exceptions are rethrown as ContextRuntimeException because visit cannot
                // declare them.
                if (varRf == null)
                {
                    try
                    {
                        varRf = context.getVariable(varDef.getName(), callerController).getFormat();
                    } catch (ContextException ex)
                    {
                        throw new ContextRuntimeException(ex.getMessage(), ex);
                    }
                }

                TableFormat tempRf = null;
                // With no records, the temporary format lists every variable field. Otherwise it
                // holds only the fields of the first record that match a variable field ignoring
                // case, using the variable's name and type and allowing nulls.
                if (dataRecords.isEmpty())
                {
                    tempRf = new TableFormat();
                    for (FieldFormat ff : varRf)
                    {
                        FieldFormat tempFf = FieldFormat.create(ff.getName(), ff.getType());
                        tempRf.addField(tempFf);
                    }
                } else
                {
                    DataRecord dataRecord = dataRecords.iterator().next();
                    tempRf = new TableFormat();
                    for (FieldFormat ff : dataRecord.getFormat())
                    {
                        for (FieldFormat varFf : varRf)
                        {
                            if (varFf.getName().equalsIgnoreCase(ff.getName()))
                            {
                                FieldFormat tempFf = FieldFormat.create(varFf.getName(), varFf.getType());
                                tempFf.setNullable(true);
                                tempRf.addField(tempFf);
                                break;
                            }
                        }
                    }
                }

                DataTable dataTable = new DataTable(tempRf);

                try
                {
                    // The current value is the target: DataTableReplication.copy merges the edited
                    // records into it. Any messages it returns are logged rather than stopping the
                    // write, and the variable is set afterwards.
                    DataTable varDataTable = context.getVariable(varDef.getName(), callerController);

                    copyFieldsIgnoreCase(dataRecords, dataTable);

                    Set<String> dtMessages = DataTableReplication.copy(dataTable, varDataTable, true, true, true);
                    if (!dtMessages.isEmpty())
                        Log.QUERIES.info(Lsres.get().getString("sqlErrorCopyingValue") + " (" + context.getPath() + ":" + varDef.getName() + "): " + StringUtils.print(dtMessages));

                    context.setVariable(varDef.getName(), callerController, varDataTable);
                } catch (ContextException ex)
                {
                    throw new ContextRuntimeException(ex.getMessage(), ex);
                }

            }
        });
    }

    /**
     * For each source record, adds a target record and fills each target field from the first
     * source field with the same name, ignoring case. If the types differ, the value passes
     * through its string form; for example, an integer 5 becomes "5" and is parsed by the target
     * format. Target fields with no counterpart are left as the new record sets them.
     */
    private static void copyFieldsIgnoreCase(Collection<DataRecord> dataRecords, DataTable dataTable)
    {
        for (DataRecord dataRecord : dataRecords)
        {
            DataRecord newDataRecord = dataTable.addRecord();

            for (FieldFormat varFieldFormat : newDataRecord.getFormat())
            {
                for (FieldFormat ff : dataRecord.getFormat())
                {
                    if (ff.getName().equalsIgnoreCase(varFieldFormat.getName()))
                    {
                        Object value = dataRecord.getValue(ff.getName());
                        if (varFieldFormat.getType() != ff.getType()) {
                            String strVal = ff.valueToString(value);
                            value = varFieldFormat.valueFromString(strVal);
                        }

                        newDataRecord.setValue(varFieldFormat.getName(), value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns one unwrapped row into per-variable records in tempData. For example, field
     * DEV$STATUS$VALUE with DEV$CONTEXT_ID = c1 and DEV$RECORD_INDEX = 2 sets field VALUE of
     * record 2 of variable STATUS in context c1. A field DEV$STATUS with no field part holds the
     * whole table, and its rows are stored at indexes 0, 1, and so on.
     */
    private static void fillWithRecordData(DataRecord rec, TemporaryDataMap tempData) throws ContextException
    {
        TableFormat rf = rec.getFormat();
        for (FieldFormat ff : rf)
        {
            String name = ff.getName();
            if (!isDataField(name))
                continue;

            String contextAlias = name.substring(0, name.indexOf("$".charAt(0)));

            String fieldName;
            String memberName;

            if (name.indexOf("$".charAt(0)) == name.lastIndexOf("$".charAt(0)))
            {
                fieldName = null;
                memberName = name.substring(name.indexOf("$".charAt(0)) + 1, name.length());
            } else
            {
                fieldName = name.substring(name.lastIndexOf("$".charAt(0)) + 1, name.length());
                memberName = name.substring(name.indexOf("$".charAt(0)) + 1, name.lastIndexOf("$".charAt(0)));
            }

            // Fields whose alias lacks CONTEXT_ID or RECORD_INDEX are skipped, matching the
            // read-only marking applied in createTableFormat.
            if (!hasWritebackMetadata(rf, name))
                continue;

            String contextId = rec.getString(contextAlias + "$" + "CONTEXT_ID");
            int index = rec.getInt(contextAlias + "$" + "RECORD_INDEX");

            List<DataRecord> tempRecs = tempData.getVariable(contextId, memberName);
            DataRecord tempRec;
            // Reuses the record already collected at this index, so several fields of one row
            // build up a single record; otherwise a new empty record is started.
            if (tempRecs.size() > index)
            {
                tempRec = tempRecs.get(index);
            } else
            {
                tempRec = new DataRecord();
            }

            if (fieldName != null)
            {
                // A field is added to the temporary record's format on first use, typed like the
                // query field and nullable.
                if (!tempRec.hasField(fieldName))
                {
                    FieldFormat tempFieldFormat = FieldFormat.create(fieldName, ff.getType());
                    tempFieldFormat.setNullable(true);
                    tempRec.getFormat().addField(tempFieldFormat);
                }

                Object value = rec.getValue(name);
                tempRec.setValue(fieldName, value);

                tempData.add(contextId, memberName, index, tempRec);
            } else
            {
                // This assertion should never fail, because a context can have only one field format
                // with a specific name. So, we shouldn't face more than one record for the memberName
                if (tempRecs.size() > 0)
                    throw new IllegalStateException("Unexpected data for " + name);

                // Nested rows are numbered from 0, regardless of the row's RECORD_INDEX.
                DataTable dt = rec.getDataTable(name);
                int i = 0;
                for (DataRecord dr : dt)
                {
                    tempData.add(contextId, memberName, i++, dr);
                }
            }
        }
    }

    /**
     * Both CONTEXT_ID and RECORD_INDEX for the name's alias must be present, while PARENT_ID is
     * not required.
     */
    private static boolean hasWritebackMetadata(TableFormat rf, String name)
    {
        String contextAlias = name.substring(0, name.indexOf("$".charAt(0)));
        if (rf.hasField(contextAlias + "$" + "CONTEXT_ID") &&
                rf.hasField(contextAlias + "$" + "RECORD_INDEX"))
            return true;

        return false;
    }

    private static boolean isDataField(String name)
    {
        // A data field has a '$' after at least one character, as in DEV$STATUS, and is not a
        // metadata column; names that start with '$' or contain none are not data fields.
        return name.indexOf("$".charAt(0)) > 0
                && !name.endsWith("CONTEXT_ID")
                && !name.endsWith("PARENT_ID")
                && !name.endsWith("RECORD_INDEX");
    }

    /**
     * Inserts '$' before every uppercase letter and uppercases the result, so devStatus becomes
     * DEV$STATUS. The index skips past each inserted '$' so the same letter is not handled twice.
     */
    private static String unescapeColumnName(String columnName)
    {
        if (columnName == null)
            return null;

        StringBuffer r = new StringBuffer(columnName);
        for (int i = 0; i < r.length(); i++)
        {
            char c = r.charAt(i);
            if (Character.isUpperCase(c))
            {
                r.insert(i, "$".charAt(0));
                i++;
            }
        }

        return r.toString().toUpperCase(Locale.ENGLISH);
    }
}
