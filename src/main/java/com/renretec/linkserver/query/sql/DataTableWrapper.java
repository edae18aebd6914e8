/*
 * Converts between JDBC result sets and DataTable objects for SQL queries over contexts, in both
 * directions. wrap reads result-set metadata into ordered uppercase column descriptors, resolves a
 * TableFormat for each column from context member definitions, the data cache or the SQL type,
 * escapes the names into a '$'-free form, then copies the rows. unwrap restores the names, groups
 * the cells by context id, member and record index in a TemporaryDataMap, then writes each group
 * into the matching writable context variable. Columns named ALIAS$MEMBER or ALIAS$MEMBER$FIELD
 * hold data. The hidden ALIAS$CONTEXT_ID and ALIAS$RECORD_INDEX columns record where a row came
 * from, and without both the alias's data columns are made read-only and are not written back.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.query.FieldDescriptor;
import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.query.FormatHelper;
import com.renretec.linkserver.query.sql.model.ContextDescriptor;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;
import com.renretec.linkserver.query.sql.model.ContextReference;
import com.renretec.linkserver.query.sql.model.FunctionMemberReference;
import com.renretec.linkserver.query.sql.model.SelectStatement;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods.
 */
public abstract class DataTableWrapper {
	
	/**
	 * Builds the table in three passes: column descriptors keyed by uppercase name in result-set
	 * order, a TableFormat resolved from the statement, then one record per row. A column whose
	 * format came back null has no field, but columnIndex still advances so that later columns are
	 * read from the right JDBC index.
	 */
	@SuppressWarnings("unchecked")
	public static DataTable wrap(SelectStatement st, ResultSet rs, DataCache dataCache, SQLWarnings warnings,
			CallerController callerController) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		Map<String, FieldDescriptor> fields = extractResultSetFields(rsmd, true);
		
		TableFormat rf = createTableFormat(st, fields, dataCache, warnings, callerController);
		
		// converting fields to lower case
		for (FieldFormat ff : rf) {
			// Names are escaped only after createTableFormat, which matches and warns on the raw
			// uppercase names; for example T1$VALUE$INT becomes t1ValueInt.
			ff.setName(escapeColumnName(ff.getName()));
		}
		
		DataTable dataTable = new DataTable(rf);
		while (rs.next()) {
			DataRecord rec = dataTable.addRecord();
			// columns indices in recordset are 1-based
			int columnIndex = 1;
			for (String columnName : fields.keySet()) {
				Object value = null;
				
				List<FieldFormat> ffs = rf.getFields();
				for (FieldFormat ff : ffs) {
					// Column keys are still raw, so each one is escaped the same way before it is
					// compared with the renamed fields.
					if (!escapeColumnName(columnName).equals(ff.getName())) {
						continue;
					}
					
					value = getFieldValue(rs, columnIndex, ff);
					
					// Non-nullable fields get a copy of their default instead of null, so a SQL
					// NULL never lands in such a field.
					if ((value == null) && !ff.isNullable()) {
						value = ff.getDefaultValueCopy();
					}
					
					rec.setValue(ff.getName(), value);
					break;
				}
				
				columnIndex++;
			}
		}
		
		if (!dataTable.getFormat().isReadonly()) {
			dataTable.fixRecords();
		}
		
		return dataTable;
	}
	
	/**
	 * Reads one cell with the JDBC getter that matches the field's type character; any other type
	 * is read as text and parsed by the field format.
	 */
	public static Object getFieldValue(ResultSet rs, int columnIndex, FieldFormat ff) throws SQLException {
		char ffType = ff.getType();
		
		Object value = null;
		switch (ffType) {
			
			case 'L': {
				value = rs.getLong(columnIndex);
				break;
			}
			
			case 'I': {
				value = rs.getInt(columnIndex);
				break;
			}
			
			case 'D': {
				value = rs.getTimestamp(columnIndex);
				break;
			}
			
			// The cell text is parsed by the DataTable string constructor, and a parse failure
			// surfaces as IllegalStateException.
			case 'T': {
				String s = rs.getString(columnIndex);
				try {
					value = (s != null ? new DataTable(s) : null);
				} catch (RuntimeException ex) {
					throw new IllegalStateException(ex);
				}
				break;
			}
			
			case 'F': {
				value = rs.getFloat(columnIndex);
				break;
			}
			
			case 'B': {
				value = rs.getBoolean(columnIndex);
				break;
			}
			
			case 'E': {
				value = rs.getDouble(columnIndex);
				break;
			}
			
			case 'S': {
				value = rs.getString(columnIndex);
				break;
			}
			
			default: {
				value = rs.getString(columnIndex);
				if (value != null) {
					value = ff.valueFromString((String) value);
				}
				break;
			}
			
		}
		
		// Primitive getters return 0 or false for SQL NULL, so wasNull, which refers to the column
		// just read, turns those back into null for every branch.
		if (rs.wasNull()) {
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Resolves a field format for each column in one of three ways. A plain name is looked up
	 * through the statement's column aliases and falls back to a read-only field typed from SQL. A
	 * name with '$' is resolved through the context descriptors. CONTEXT_ID, PARENT_ID and
	 * RECORD_INDEX suffixes become hidden key fields. A second pass makes data fields without
	 * write-back metadata read-only.
	 */
	private static TableFormat createTableFormat(SelectStatement st, Map<String, FieldDescriptor> fields,
			DataCache dataCache, SQLWarnings warnings, CallerController callerController) {
		TableFormat rf = new TableFormat();
		
		for (String columnName : fields.keySet()) {
			FieldFormat ff = null;
			if (!columnName.endsWith("CONTEXT_ID") && !columnName.endsWith("PARENT_ID") && !columnName.endsWith("RECORD_INDEX")) {
				if (columnName.indexOf('$') < 0) {
					// simple field, look up its format through the column aliases
					ContextReference ref = st.getColumnAliases().get(columnName.toLowerCase(Locale.ENGLISH));
					if (ref != null) {
						ff = getDataFieldFormat(columnName, dataCache, callerController, ref.getField(), ref.getContextDescriptor(),
								ref.getMemberReference());
						
						if (ff != null) {
							ff.setDescription(null);
						}
						
					}
					
					if (ff == null) {
						// no format found, create a read-only field from the SQL column type
						TypeMapper.Type fieldType = fields.get(columnName).getType();
						ff = createComplexFieldFormat(columnName, fieldType);
					}
					
				} else {
					// real data field, need to look for format
					ff = getDataFieldFormat(columnName, st.getContextDescriptors(), dataCache, callerController);
				}
			} else {
				// special (pk/fk or record index) field
				ff = createSpecialFieldFormat(columnName);
			}
			
			// Unresolvable data columns are left out of the format entirely, and wrap then skips
			// their values.
			if (ff == null) {
				continue;
			}
			
			rf.addField(ff);
		}
		
		for (FieldFormat ff : rf) {
			String name = ff.getName();
			if (!isDataField(name)) {
				continue;
			}
			
			if (hasWritebackMetadata(rf, name)) {
				continue;
			}
			
			ff.setReadonly(true);
			
			if (warnings != null) {
				// For ALIAS$MEMBER$FIELD this yields ALIAS, MEMBER and FIELD; with a single '$'
				// there is no field part.
				String contextAlias = name.substring(0, name.indexOf('$'));
				boolean wholeMember = name.indexOf('$') == name.lastIndexOf('$');
				String memberName = name.substring(name.indexOf('$') + 1, wholeMember ? name.length() : name.lastIndexOf('$'));
				String fieldName = wholeMember ? null : name.substring(name.lastIndexOf('$') + 1, name.length());
				// For example, T1$VALUE$INT yields the warning suffix T1.VALUE$INT and T1$VALUE
				// yields T1.VALUE.
				SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnNoFieldMetadata") + contextAlias + "."
						+ memberName + (fieldName != null ? "$" + fieldName : ""), SQLWarning.Type.MISSING_METADATA, null);
				
				warnings.addWarning(warning);
			}
		}
		
		return rf;
	}
	
	/**
	 * Used for columns with no context metadata: the field is visible but read-only, typed from
	 * the mapped SQL type.
	 */
	public static FieldFormat createComplexFieldFormat(String columnName, TypeMapper.Type fieldType) {
		FieldFormat ff = FieldFormat.create(columnName, TypeMapper.getFieldFormatByType(fieldType));
		ff.setHidden(false);
		ff.setReadonly(true);
		
		return ff;
	}
	
	/**
	 * RECORD_INDEX columns become integers, while CONTEXT_ID and PARENT_ID columns become strings.
	 * All of them are hidden and read-only but stay in the table, where unwrap reads them.
	 */
	private static FieldFormat createSpecialFieldFormat(String columnName) {
		char fieldType;
		if (columnName.endsWith("RECORD_INDEX")) {
			fieldType = TypeMapper.getFieldFormatByType(TypeMapper.Type.INTEGER);
		} else {
			// pks are varchar
			fieldType = TypeMapper.getFieldFormatByType(TypeMapper.Type.VARCHAR);
		}
		
		FieldFormat ff = FieldFormat.create(columnName, fieldType);
		ff.setReadonly(true);
		ff.setHidden(true);
		
		return ff;
	}
	
	/**
	 * Splits the name at '$': the alias runs up to the first '$', the field follows the last one
	 * and the member lies in between, so A$B$C$D has member B$C. Returns null when the statement
	 * knows neither the alias nor the member.
	 */
	private static FieldFormat getDataFieldFormat(String columnName, List<ContextDescriptor> descriptors, DataCache dataCache,
			CallerController callerController) {
		String tableName = columnName.substring(0, columnName.indexOf('$'));
		
		// tableName is alias, memberName is member name and fieldName is null if the name has only one '$'
		String fieldName;
		String memberName;
		if (columnName.indexOf('$') == columnName.lastIndexOf('$')) {
			fieldName = null;
			memberName = columnName.substring(columnName.indexOf('$') + 1, columnName.length());
		} else {
			fieldName = columnName.substring(columnName.lastIndexOf('$') + 1, columnName.length());
			memberName = columnName.substring(columnName.indexOf('$') + 1, columnName.lastIndexOf('$'));
		}
		
		ContextDescriptor cd = ContextHelper.getContextDescriptorByAlias(tableName, descriptors);
		if (cd == null) {
			return null;
		}
		
		ContextMemberReference member = ContextHelper.getMemberByName(memberName, cd);
		if (member == null) {
			return null;
		}
		
		return getDataFieldFormat(columnName, dataCache, callerController, fieldName, cd, member);
	}
	
	/**
	 * A whole-member column (no field part) becomes a nested-table field only if the member is
	 * wrapped; otherwise null drops the column. A field column merges that field's formats from
	 * every matching context under the column name.
	 */
	private static FieldFormat getDataFieldFormat(String columnName, DataCache dataCache, CallerController callerController,
			String fieldName, ContextDescriptor cd, ContextMemberReference member) {
		if (fieldName == null) {
			// complex member, wrap it in datatable
			if (!member.isWrapped()) {
				return null;
			}
			return createWrappedTableFormat(columnName, cd, member, dataCache, callerController);
		}
		
		Collection<FieldFormat> fieldFormats = getFieldFormats(fieldName, cd, member, dataCache, callerController);
		if (fieldFormats.isEmpty()) {
			return null;
		}
		
		FieldFormat ff = FormatHelper.mergeFormats(columnName, fieldFormats);
		
		return ff;
	}
	
	/**
	 * Combines every context that matches the descriptor's mask. Descriptions and helps are
	 * deduplicated in first-seen order and joined with ", ". Read-only is set if any context's
	 * format is read-only, and a function definition found in any context forces it. A variable
	 * definition overwrites the flag with that context's non-writability.
	 */
	private static FieldFormat createWrappedTableFormat(String columnName, ContextDescriptor cd, ContextMemberReference member,
			DataCache dataCache, CallerController callerController) {
		List<Context> contexts = ContextUtils.expandMaskToContexts(cd.getContextMask(), Server.getContextManager(), callerController);
		String memberName = member.getName();
		boolean isFunction = member instanceof FunctionMemberReference;
		boolean readonly = false;
		
		Set<String> descriptions = new LinkedHashSet<String>();
		Set<String> helps = new LinkedHashSet<String>();
		for (Context context : contexts) {
			TableFormat rf = extractTableFormat(context, member, dataCache);
			
			if (rf == null) {
				continue;
			}
			
			readonly |= rf.isReadonly();
			
			if (isFunction) {
				FunctionDefinition fDef = context.getFunctionDefinition(memberName);
				if (fDef != null) {
					descriptions.add(fDef.getDescription());
					helps.add(fDef.getHelp());
					readonly = true;
				}
			} else {
				VariableDefinition vDef = context.getVariableDefinition(memberName);
				if (vDef != null) {
					descriptions.add(vDef.getDescription());
					helps.add(vDef.getHelp());
					readonly = !vDef.isWritable();
				}
			}
			
		}
		// Type 'T' matches the getFieldValue branch that parses the cell into a DataTable.
		FieldFormat ff = FieldFormat.create(columnName, 'T');
		ff.setReadonly(readonly);
		ff.setDescription(StringUtils.print(descriptions, ", ", true));
		ff.setHelp(StringUtils.print(helps, ", ", true));
		return ff;
		
	}
	
	/**
	 * For each context, takes the first field of the member's format whose name equals fieldName
	 * ignoring case (English upper-casing). Contexts without a format add nothing.
	 */
	private static Collection<FieldFormat> getFieldFormats(String fieldName, ContextDescriptor cd, ContextMemberReference member,
			DataCache dataCache, CallerController callerController) {
		Set<FieldFormat> fieldFormats = new HashSet<FieldFormat>();
		List<Context> contexts = ContextUtils.expandMaskToContexts(cd.getContextMask(), Server.getContextManager(), callerController);
		
		for (Context context : contexts) {
			TableFormat rf = extractTableFormat(context, member, dataCache);
			
			if (rf == null) {
				continue;
			}
			
			List<FieldFormat> ffs = rf.getFields();
			for (FieldFormat ff : ffs) {
				if (fieldName.toUpperCase(Locale.ENGLISH).equals(ff.getName().toUpperCase(Locale.ENGLISH))) {
					fieldFormats.add(ff);
					break;
				}
			}
		}
		
		return fieldFormats;
	}
	
	/**
	 * Takes the function's output format or the variable's format, else the format of the member's
	 * table cached for this context path. Read-only is the default, and only a writable variable
	 * definition leaves the fields editable, so function and cache formats come back with every
	 * field read-only.
	 */
	private static TableFormat extractTableFormat(Context context, ContextMemberReference member, DataCache dataCache) {
		String memberName = member.getName();
		boolean isFunction = member instanceof FunctionMemberReference;
		boolean readonly = true;
		TableFormat rf = null;
		
		if (isFunction) {
			FunctionDefinition fDef = context.getFunctionDefinition(memberName);
			if (fDef != null) {
				rf = fDef.getOutputFormat();
				// The description override below is applied to the clone.
				rf = (rf == null ? rf : rf.clone());
				overrideSingleFieldDescription(rf, fDef.getDescription());
			}
		} else {
			VariableDefinition vDef = context.getVariableDefinition(memberName);
			if (vDef != null) {
				rf = vDef.getFormat();
				rf = (rf == null ? rf : rf.clone());
				readonly = !vDef.isWritable();
				overrideSingleFieldDescription(rf, vDef.getDescription());
			}
		}
		
		if (rf == null) {
			// try to deduce table format from stored table if it is possible
			DataTable data = dataCache.get(context.getPath(), member);
			if (data != null) {
				rf = data.getFormat();
			}
			
			if (rf == null) {
				return null;
			}
		}
		
		if (readonly) {
			// A cache-derived format reaches this point without an earlier clone, so its fields
			// are marked on a fresh clone.
			rf = rf.clone();
			for (FieldFormat ff : rf) {
				ff.setReadonly(true);
			}
			return rf;
		} else {
			return rf;
		}
		
	}
	
	/**
	 * Only a single-field format whose field has no description takes the member description;
	 * multi-field formats are left alone.
	 */
	private static void overrideSingleFieldDescription(TableFormat rf, String desc) {
		if ((rf != null) && (rf.getFieldCount() == 1) && (rf.getField(0).getDescription() == null)) {
			rf.getField(0).setDescription(desc);
		}
	}
	
	/**
	 * Returns the columns in result-set order, keyed by the name in upper or lower case as
	 * requested. Each descriptor keeps the column label as reported and the mapped type.
	 */
	public static Map<String, FieldDescriptor> extractResultSetFields(ResultSetMetaData rsmd, boolean uppercase) throws SQLException {
		Map<String, FieldDescriptor> result = new LinkedHashMap<String, FieldDescriptor>();
		int columnCount = rsmd.getColumnCount();
		
		// Columns indices in recordset are 1-based
		for (int i = 1; i <= columnCount; i++) {
			String colName = rsmd.getColumnName(i);
			
			// unnamed columns get a generated name
			if ((colName == null) || (colName.length() == 0)) {
				// For example, an unnamed third column becomes COLUMN_3 unless that key is already
				// taken.
				colName = generateUniqueName(result, i, colName);
			}
			
			int sqlType = rsmd.getColumnType(i);
			
			TypeMapper.Type type = TypeMapper.getTypeForSqlType(sqlType);
			
			String columnName = uppercase ? colName.toUpperCase(Locale.ENGLISH) : colName.toLowerCase(Locale.ENGLISH);
			FieldDescriptor fd = new FieldDescriptor(rsmd.getColumnLabel(i), type);
			result.put(columnName, fd);
		}
		return result;
	}
	
	/**
	 * Tries COLUMN_<i> first, then checks up to 10000 random names from COLUMN_0 to COLUMN_9999,
	 * and throws once these run out. Uniqueness is checked against the keys already in the map.
	 */
	public static String generateUniqueName(Map<String, FieldDescriptor> result, int i, String colName)
			throws IllegalStateException {
		String COLUMN_PREFIX = "COLUMN_";
		String resultName = colName;
		
		resultName = COLUMN_PREFIX + i;
		int tryCount = 0;
		do {
			if (result.get(resultName) == null) {
				break;
			}
			resultName = COLUMN_PREFIX + (int) (10000 * Math.random());
			tryCount++;
		} while (tryCount <= 10000);
		
		if (tryCount > 10000) {
			throw new IllegalStateException("Can't generate unique column name");
		}
		return resultName;
	}
	
	/**
	 * Reverses wrap: restores the ALIAS$MEMBER$FIELD names, groups the cells by context id, member
	 * and record index, then writes each group into its context variable. Rows must still carry
	 * the hidden CONTEXT_ID and RECORD_INDEX columns, and data columns of aliases without them are
	 * ignored.
	 */
	public static void unwrap(DataTable sourceDataTable, final CallerController callerController) throws ContextException {
		if (sourceDataTable == null) {
			throw new IllegalArgumentException("sourceDataTable is null");
		}
		
		TableFormat rf = sourceDataTable.getFormat().clone();
		
		for (FieldFormat ff : rf) {
			// unescapeColumnName inserts '$' before each uppercase letter and uppercases the
			// result, so t1ValueInt becomes T1$VALUE$INT.
			ff.setName(unescapeColumnName(ff.getName()));
		}
		
		DataTable dataTable = new DataTable(rf);
		for (DataRecord rec : sourceDataTable) {
			DataRecord targetRecord = dataTable.addRecord();
			
			for (FieldFormat ff : rec.getFormat()) {
				String name = ff.getName();
				targetRecord.setValue(unescapeColumnName(name), rec.getValue(name));
			}
		}
		
		TemporaryDataMap tempData = new TemporaryDataMap();
		
		// filling temporary fields with data
		for (DataRecord rec : dataTable) {
			// filling temporary data map with rec (if it has changeable data)
			fillWithRecordData(rec, tempData);
		}
		
		// performing changes in contexts
		tempData.process(new TemporaryDataMap.TemporaryDataVisitor() {
			
			private final ContextManager contextManager = Server.getContextManager();
			
			// Skips contexts that are not found and variables that are missing or not writable, so
			// their data is dropped without error.
			@Override
			public void visit(String contextId, String varName, Collection<DataRecord> dataRecords) {
				Context context = contextManager.get(contextId, callerController);
				if (context == null) {
					return;
				}
				
				VariableDefinition varDef = ContextHelper.getVariableDefByName(callerController, varName, context);
				if ((varDef == null) || !varDef.isWritable()) {
					return;
				}
				
				// Falls back to the format of the current value when the definition has none. A
				// ContextException is rethrown unchecked because visit declares no checked
				// exceptions.
				TableFormat varRf = varDef.getFormat();
				if (varRf == null) {
					try {
						varRf = context.getVariable(varDef.getName(), callerController).getFormat();
					} catch (ContextException ex) {
						throw new ContextRuntimeException(ex.getMessage(), ex);
					}
				}
				TableFormat tempRf;
				
				// With no records, the temporary format copies the name and type of every variable
				// field. Otherwise the first record decides the field set: its fields that exist
				// in the variable are taken with the variable's name and type and made nullable,
				// so unset cells are valid.
				if (dataRecords.isEmpty()) {
					tempRf = new TableFormat();
					for (FieldFormat ff : varRf) {
						FieldFormat tempFf = FieldFormat.create(ff.getName(), ff.getType());
						tempRf.addField(tempFf);
					}
				} else {
					DataRecord dataRecord = dataRecords.iterator().next();
					tempRf = new TableFormat();
					for (FieldFormat ff : dataRecord.getFormat()) {
						// creating format nullable
						
						for (FieldFormat varFf : varRf) {
							if (varFf.getName().equalsIgnoreCase(ff.getName())) {
								FieldFormat tempFf = FieldFormat.create(varFf.getName(), varFf.getType());
								tempFf.setNullable(true);
								tempRf.addField(tempFf);
								break;
							}
						}
					}
				}
				
				// creating empty table for storing results
				DataTable dataTable = new DataTable(tempRf);
				
				try {
					// current variable value, partially overwritten by the copied data
					DataTable varDataTable = context.getVariable(varDef.getName(), callerController);
					
					// field names are matched ignoring case
					copyFieldsIgnorecase(dataRecords, dataTable);
					
					// Merges the built rows into the current variable table; any replication
					// message aborts with IllegalStateException before setVariable runs.
					Set<String> dtMessages = DataTableReplication.copy(dataTable, varDataTable, true, true, true);
					
					if (!dtMessages.isEmpty()) {
						throw new IllegalStateException(Lsres.get().getString("sqlErrorCopyingValue") + " (" + context.getPath()
								+ ":" + varDef.getName() + "): " + StringUtils.print(dtMessages));
					}
					
					context.setVariable(varDef.getName(), callerController, varDataTable);
				} catch (ContextException ex) {
					throw new ContextRuntimeException(ex.getMessage(), ex);
				}
				
			}
			
		});
	}
	
	/**
	 * For each source record, fills every target field from the source field with the same name
	 * ignoring case. When the types differ, the value passes through valueToString and the
	 * target's valueFromString, so an integer 5 written to a string field becomes "5".
	 */
	private static void copyFieldsIgnorecase(Collection<DataRecord> dataRecords, DataTable dataTable) {
		for (DataRecord dataRecord : dataRecords) {
			DataRecord newDataRecord = dataTable.addRecord();
			
			for (FieldFormat varFieldFormat : newDataRecord.getFormat()) {
				
				for (FieldFormat ff : dataRecord.getFormat()) {
					if (ff.getName().equalsIgnoreCase(varFieldFormat.getName())) {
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
	 * Registers the record's data cells in tempData. A field column sets one field of record
	 * RECORD_INDEX in the list for (CONTEXT_ID, member) and creates that field as nullable on
	 * first use. A whole-member column supplies the entire nested table, with its rows indexed
	 * from 0.
	 */
	private static void fillWithRecordData(DataRecord rec, TemporaryDataMap tempData) throws ContextException {
		TableFormat rf = rec.getFormat();
		for (FieldFormat ff : rf) {
			// lowercase is already converted to uppercase
			String name = ff.getName();
			
			if (!isDataField(name)) {
				continue;
			}
			
			// contextAlias is alias, memberName is member name and fieldName is null if the name has only one '$'
			String contextAlias = name.substring(0, name.indexOf('$'));
			String fieldName;
			String memberName;
			if (name.indexOf('$') == name.lastIndexOf('$')) {
				fieldName = null;
				memberName = name.substring(name.indexOf('$') + 1, name.length());
			} else {
				fieldName = name.substring(name.lastIndexOf('$') + 1, name.length());
				memberName = name.substring(name.indexOf('$') + 1, name.lastIndexOf('$'));
			}
			
			if (hasWritebackMetadata(rf, name)) {
				// For example, T1$VALUE$INT=5 with T1$CONTEXT_ID=x and T1$RECORD_INDEX=2 sets
				// INT=5 on record 2 of member VALUE in context x.
				String contextId = rec.getString(contextAlias + "$" + "CONTEXT_ID");
				int index = rec.getInt(contextAlias + "$" + "RECORD_INDEX");
				
				List<DataRecord> tempRecs = tempData.getVariable(contextId, memberName);
				
				DataRecord tempRec;
				// An index past the end of the current list starts a fresh record, while an
				// existing record collects the other fields of the same row.
				if (tempRecs.size() > index) {
					tempRec = tempRecs.get(index);
				} else {
					tempRec = new DataRecord();
				}
				
				if (fieldName != null) {
					if (!tempRec.hasField(fieldName)) {
						FieldFormat tempFieldFormat = FieldFormat.create(fieldName, ff.getType());
						tempFieldFormat.setNullable(true);
						tempRec.getFormat().addField(tempFieldFormat);
					}
					Object value = rec.getValue(name);
					
					tempRec.setValue(fieldName, value);
					tempData.add(contextId, memberName, index, tempRec);
				} else {
					// A whole nested table cannot be combined with entries already registered for
					// this context and member.
					if (tempRecs.size() > 0) {
						throw new IllegalStateException("Unexpected data for " + name);
					}
					DataTable dt = rec.getDataTable(name);
					int i = 0;
					for (DataRecord dr : dt) {
						tempData.add(contextId, memberName, i++, dr);
					}
				}
			}
		}
	}
	
	/**
	 * Write-back needs both ALIAS$CONTEXT_ID and ALIAS$RECORD_INDEX in the same format. Both
	 * callers pass only names that contain '$'.
	 */
	private static boolean hasWritebackMetadata(TableFormat rf, String name) {
		String contextAlias = name.substring(0, name.indexOf('$'));
		
		if (rf.hasField(contextAlias + "$" + "CONTEXT_ID") && rf.hasField(contextAlias + "$" + "RECORD_INDEX")) {
			return true;
		}
		return false;
	}
	
	/**
	 * A '$' at index 0 does not count, so a name must start with an alias, and key columns are
	 * excluded by their suffix.
	 */
	private static boolean isDataField(String name) {
		if ((name.indexOf('$') > 0) && !name.endsWith("CONTEXT_ID") && !name.endsWith("PARENT_ID") && !name.endsWith("RECORD_INDEX")) {
			return true;
		}
		return false;
	}
	
	// converting to lower case is also here
	public static String escapeColumnName(String columnName) {
		// Each '$' is removed and the character after it is uppercased. Every other character is
		// lowercased, and any non-letter, non-digit becomes '_', so T1$VALUE$INT becomes
		// t1ValueInt and T1$CONTEXT_ID becomes t1Context_id.
		if (columnName == null) {
			return null;
		}
		
		StringBuffer r = new StringBuffer(columnName);
		
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			
			if (c == '$') {
				// After deleteCharAt, index i holds the character that followed '$', and the
				// loop's i++ then steps past it so it stays uppercase.
				r.deleteCharAt(i); // deleting separator
				r.setCharAt(i, Character.toUpperCase(r.charAt(i))); // converting to uppercase
			} else {
				if (!Character.isLetter(c) && !Character.isDigit(c)) {
					c = '_';
				}
				r.setCharAt(i, Character.toLowerCase(c));
			}
		}
		
		return r.toString();
	}
	
	/**
	 * Inverse of escapeColumnName for names whose segments begin with a letter: t1Context_id
	 * becomes T1$CONTEXT_ID.
	 */
	private static String unescapeColumnName(String columnName) {
		if (columnName == null) {
			return null;
		}
		
		StringBuffer r = new StringBuffer(columnName);
		
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			
			if (Character.isUpperCase(c)) {
				r.insert(i, '$');
				// Steps past the inserted '$' so that the same uppercase letter is not seen again.
				i++;
			}
		}
		
		return r.toString().toUpperCase(Locale.ENGLISH);
	}
	
}
