/*
 * Fills SQL tables with values read from contexts, one table per context descriptor. For each
 * descriptor the mask is expanded to contexts, an insert statement is prepared over the table's
 * upper-cased columns, and every member's data is turned into batched rows. A column's parameter
 * index is its 1-based position in the same key set handed to the insert builder. The first three
 * parameters are always the context path, the parent path and the record index.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.query.TypeMapper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.query.sql.model.ContextDescriptor;
import com.renretec.linkserver.query.sql.model.ContextFieldReference;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;
import com.renretec.linkserver.query.sql.model.FunctionMemberReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Data pump. It's responsible for filling the SQL tables with data read from contexts.
 */
abstract class DataPump
{

	public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
	public static final String PARENT_ID_COLUMN = "PARENT_ID";
	public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";
	private static final int CONTEXT_ID_FIELD_INDEX = 1;
	private static final int PARENT_ID_FIELD_INDEX = 2;
	private static final int RECORD_INDEX_FIELD_INDEX = 3;

	/**
	 * Returns the sum of the counts from fillFromContexts over all descriptors. A mask that
	 * matches no contexts only adds a warning; its statement is still prepared and its empty batch
	 * executed.
	 */
	public static int pump(Connection conn, List<ContextDescriptor> descriptors, DataCache dataCache, Map<String, Map<String, TypeMapper.Type>> tableInfo, SQLWarnings warnings, CallerController callerController)
			throws SQLException, ContextException
	{

		int insertCount = 0;

		for (ContextDescriptor cd : descriptors)
		{

			Map<String, TypeMapper.Type> fields = tableInfoToUpperCase(tableInfo, cd);

			List<Context> contexts = ContextUtils.expandMaskToContexts(cd.getContextMask(), Server.getContextManager(), callerController);
			if (contexts.isEmpty())
			{
				SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnMissingContext"), SQLWarning.Type.MISSING_CONTEXT, cd.getContextMask());
				warnings.addWarning(warning);
			}

			String insertSql = TableHelper.getInsertSQL(cd.getTableName(), fields.keySet());

			Set<ContextMemberReference> members = cd.getMembers();

			PreparedStatement pst = null;
			try
			{
				pst = conn.prepareStatement(insertSql);
				insertCount += fillFromContexts(pst, contexts, cd, members, dataCache, warnings, fields, callerController);
				pst.executeBatch();
			} finally
			{
				// Closes the statement even when filling or executing the batch throws, so a
				// failing descriptor does not leak it.
				if (pst != null) pst.close();
			}
		}

		return insertCount;
	}

	/**
	 * Copies the table's column map with keys upper-cased under Locale.ENGLISH, so locale-specific
	 * casing rules cannot change names. The LinkedHashMap keeps the source order. A table missing
	 * from tableInfo yields an empty map.
	 */
	private static Map<String, TypeMapper.Type> tableInfoToUpperCase(Map<String, Map<String, TypeMapper.Type>> tableInfo, ContextDescriptor cd)
	{
		Map<String, TypeMapper.Type> fieldInfo = tableInfo.get(cd.getTableName());
		if (fieldInfo == null) fieldInfo = Collections.emptyMap();
		Map<String, TypeMapper.Type> fields = new LinkedHashMap<String, TypeMapper.Type>();
		for (Map.Entry<String, TypeMapper.Type> entry : fieldInfo.entrySet())
		{
			fields.put(entry.getKey().toUpperCase(Locale.ENGLISH), entry.getValue());
		}
		return fields;
	}

	/**
	 * With one member, each record of its table becomes its own row. With several members, they
	 * all share one row per context, which is added to the batch once after every member is bound.
	 * The count grows by one for each record walked.
	 */
	protected static int fillFromContexts(PreparedStatement pst, List<Context> contexts, ContextDescriptor cd, Set<ContextMemberReference> members, DataCache dataCache, SQLWarnings warnings, Map<String, TypeMapper.Type> fields, CallerController callerController)
			throws ContextException, SQLException
	{

		int insertCount = 0;

		for (Context context : contexts)
		{

			DataTable data = null;
			// More than one member means every member's values land in the same single row.
			boolean oneLineDataTable = members.size() > 1;
			boolean hasDataRecords = false;
			//retrieve members value
			for (ContextMemberReference member : members)
			{
				String memberName = member.getName();
				boolean isFunction = member instanceof FunctionMemberReference;

				// Cached data for this context path and member is used as is, skipping the getter
				// and the placeholder below.
				data = dataCache.get(context.getPath(), member);
				if (data == null)
				{
					try
					{
						if (isFunction)
						{
							FunctionMemberReference functionRef = (FunctionMemberReference) member;
							data = ContextHelper.callFunction(context, functionRef.getName(), functionRef.getParameters(), callerController);
						} else
						{
							if (context.getVariableDefinition(memberName) != null)
							{
								data = context.getVariable(memberName, callerController);
							}
						}
					} catch (Exception ex)
					{
						// A failing getter or function does not stop the pump; the exception is
						// kept as the warning's cause and the member falls back to the
						// placeholder.
						SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnGetterException") + member.getName(), SQLWarning.Type.GETTER_EXCEPTION, context.getPath());
						warning.setCause(ex);
						warnings.addWarning(warning);
					}
					// An undefined variable or a failed call gets a one-record placeholder, so the
					// loop below still binds this member's columns.
					if (data == null)
					{
						data = new DataTable(new TableFormat(1, 1));
						data.addRecord();
					}
				}

				// In shared-row mode, a table whose record count is not fixed at exactly one
				// cannot be spread across columns. For example, a table allowing up to ten records
				// is stored encoded in a single column instead.
				boolean wrappedDatatable = oneLineDataTable && (data.getFormat().getMaxRecords() != 1 || data.getFormat().getMinRecords() != 1);
				if (wrappedDatatable)
				{
					//several members share one record, so the whole table is stored encoded in a single field
					if (!member.isWrapped())
					{
						// Only members the descriptor marked as wrapped have a single encoded
						// column to receive the table.
						throw new AssertionError();
					}
					// For alias "t" and member "status" the column is "t$status".
					String fullFieldName = cd.getAlias() + "$" + member.getName();
					int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
					pst.setString(currentFieldIndex, data.encode(new ClassicEncodingSettings(false)));
				} else
				{
					//simple unwrapping
					TableFormat format = data.getFormat();
					int recordIndex = 0;
					for (DataRecord dataRecord : data)
					{
						//retrieve member field value
						Set<ContextFieldReference> fieldRefs = member.getFields();

						for (ContextFieldReference fieldRef : fieldRefs)
						{
							String fieldName = fieldRef.getName();
							TypeMapper.Type fieldType = fieldRef.getType();
							// For alias "t", member "status" and field "value" this gives
							// "t$status$value".
							String fullFieldName = cd.getAlias() + "$" + member.getName() + "$" + fieldName;
							int currentFieldIndex = getCurrentFieldIndex(fields, fullFieldName);
							setupSpecialFields(pst, context, recordIndex, format, fieldName);
							hasDataRecords |= setupDataFields(pst, dataRecord, fieldName, fieldType, currentFieldIndex);
						}

						// Once any field of this context mapped to an SQL type, each record of the
						// member is added to the batch as its own row.
						if (hasDataRecords && !oneLineDataTable)
						{
							pst.addBatch();
						}
						recordIndex++;
						insertCount++;
					}
				}
			}

			if (hasDataRecords && oneLineDataTable)
			{
				pst.addBatch();
			}

		}

		return insertCount;
	}

	/**
	 * Returns true only when the record has the field and its type maps to an SQL type. A missing
	 * field binds NULL. A matching type is bound directly, a VARCHAR column receives the string
	 * form, and any other column receives NULL.
	 */
	private static boolean setupDataFields(PreparedStatement pst, DataRecord dataRecord, String fieldName, TypeMapper.Type fieldType, int currentFieldIndex) throws SQLException
	{
		TableFormat format = dataRecord.getFormat();
		boolean hasDataRecords = false;
		if (!format.hasField(fieldName))
		{
			pst.setNull(currentFieldIndex, Types.NULL);
		} else
		{
			FieldFormat fieldFormat = format.getField(fieldName);
			TypeMapper.Type contextFieldType = TypeMapper.getSqlTypeForFieldFormat(fieldFormat.getType());
			Object value = dataRecord.getValue(fieldName);
			if (contextFieldType != null)
			{
				hasDataRecords = true;
				if (value == null)
				{
					pst.setNull(currentFieldIndex, Types.NULL);
				} else
				{
					if (contextFieldType == fieldType)
					{
						//if types are equals, just pass to JDBC, it makes all work - conversion, etc.
						if (value instanceof Date)
						{
							// Converts Dates to Timestamps so the time of day is passed to JDBC
							// along with the date.
							value = new Timestamp(((Date) value).getTime());
						}
						if (value instanceof DataTable)
						{
							//converting internal datatables to its string presentation
							value = ((DataTable) value).encode();
						}
						pst.setObject(currentFieldIndex, value);
					} else if (fieldType == TypeMapper.Type.VARCHAR)
					{
						//column is a string one, so the value is converted to its string form
						String stringValue = fieldFormat.valueToString(value);
						pst.setString(currentFieldIndex, stringValue);
					} else
					{
						pst.setNull(currentFieldIndex, Types.NULL);
					}
				}
			} else
			{
				//cannot find suitable SQL type for this context field, so store its string form
				String stringValue = fieldFormat.valueToString(value);
				pst.setString(currentFieldIndex, stringValue);
			}
		}
		return hasDataRecords;
	}

	/**
	 * Binds the three leading parameters shared by every row of the statement.
	 */
	private static void setupSpecialFields(PreparedStatement pst, Context context, int recordIndex, TableFormat format, String fieldName) throws SQLException
	{
		pst.setString(CONTEXT_ID_FIELD_INDEX, context.getPath());
		Context parentContext = context.getParent();
		// For a root context the parent parameter is set to SQL NULL.
		if (parentContext != null)
		{
			pst.setString(PARENT_ID_FIELD_INDEX, parentContext.getPath());
		} else
		{
			pst.setNull(PARENT_ID_FIELD_INDEX, Types.NULL);
		}
		// When the record lacks the field, the record-index parameter is not rebound and keeps its
		// last bound value.
		if (format.hasField(fieldName))
		{
			pst.setInt(RECORD_INDEX_FIELD_INDEX, recordIndex);
		}
	}

	/**
	 * Scans the key set in order with a case-insensitive match and returns the 1-based position.
	 * For keys CONTEXT_ID, PARENT_ID, RECORD_INDEX and T$STATUS$VALUE, the name "t$status$value"
	 * gives 4. An unknown name throws IllegalStateException instead of binding to a wrong
	 * parameter.
	 */
	private static int getCurrentFieldIndex(Map<String, TypeMapper.Type> fields, String fullFieldName) throws IllegalStateException
	{
		int currentFieldIndex = 0;
		boolean found = false;
		for (String key : fields.keySet())
		{
			currentFieldIndex++;
			if (key.equalsIgnoreCase(fullFieldName))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			throw new IllegalStateException("Column not found: " + fullFieldName);
		}
		return currentFieldIndex;
	}
}
