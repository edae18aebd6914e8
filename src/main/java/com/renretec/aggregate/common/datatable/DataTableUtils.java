/*
 * Static helpers for tables. compareValues orders mixed values, and wrapToTable builds a
 * one-record table from a map or list, choosing each field's type from the value's class.
 * fieldValueToString gives the display text of a value. processBindings evaluates a format's cell
 * bindings into the table, and inlineData walks a table and its nested tables to fetch data blocks
 * held only by ID.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Reference;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Helpers around tables: value comparison, wrapping plain values into tables, text of values.
 */
public class DataTableUtils
{
  /**
   * How the filter box of a table editor reads its text.
   */
  public enum FilterMode
  {
    TEXT, EXPRESSION, REGEXP
  }
  
  /**
   * Aliases of the DataTableBuilding formats.
   */
  public static final TableFormat SELECTION_VALUES_FORMAT = DataTableBuilding.SELECTION_VALUES_FORMAT;
  public static final TableFormat FIELDS_FORMAT = DataTableBuilding.FIELDS_FORMAT;
  
  /**
   * Name of the first field made by wrapToTable(List); later fields append their index.
   */
  public static final String FIELD_VALUE = "value";
  
  /**
   * Orders values of one field: nulls first, then natural order; numbers of different classes
   * compare by value, other mixed classes by their text.
   */
  public static int compareValues(Object v1, Object v2)
  {
    // Identity first, which also makes two nulls equal.
    if (v1 == v2)
    {
      return 0;
    }
    if (v1 == null)
    {
      return -1;
    }
    if (v2 == null)
    {
      return 1;
    }
    if (v1 instanceof Number && v2 instanceof Number)
    {
      // Numbers of any classes compare by their double values, so Integer 5 and Long 5 are equal.
      return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
    }
    // Requires v2 to be an instance of v1's class. When v1 is a Date subclass and v2 a plain Date,
    // this test fails and the Date branch below compares them.
    if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
    {
      return ((Comparable) v1).compareTo(v2);
    }
    if (v1 instanceof Date && v2 instanceof Date)
    {
      return ((Date) v1).compareTo((Date) v2);
    }
    if (v1 instanceof java.awt.Color && v2 instanceof java.awt.Color)
    {
      // Colors are not Comparable and are ordered by their packed RGB integers.
      return Integer.compare(((java.awt.Color) v1).getRGB(), ((java.awt.Color) v2).getRGB());
    }
    // The fallback compares text. Integer 2 against String "10" gives a positive result, because
    // "2" sorts after "10".
    return v1.toString().compareTo(v2.toString());
  }
  
  /**
   * A table of the given field list (a FIELDS_FORMAT table) and record limits.
   */
  public static TableFormat createTableFormat(int minRecords, int maxRecords, boolean reorderable, DataTable fields)
  {
    return DataTableBuilding.createTableFormat(minRecords, maxRecords, reorderable, fields, null);
  }
  
  /**
   * One record with a field per map entry, typed by the class of its value (strings for null and
   * unknown classes).
   */
  public static DataTable wrapToTable(Map<String, ?> values)
  {
    // The format allows exactly one record. Fields follow the map's iteration order, and each
    // field's type is taken from its value by createField.
    TableFormat format = new TableFormat(1, 1);
    for (Map.Entry<String, ?> en : values.entrySet())
    {
      format.addField(createField(en.getKey(), en.getValue()));
    }
    DataRecord rec = new DataRecord(format);
    for (Map.Entry<String, ?> en : values.entrySet())
    {
      // toFieldValue turns values of classes without a field type into text, matching the string
      // field createField made for them. For example, a BigDecimal 1.5 becomes "1.5".
      rec.setValue(en.getKey(), toFieldValue(en.getValue()));
    }
    return rec.wrap();
  }
  
  /**
   * One record with a field per element, named "value", "value1", "value2"...
   */
  public static DataTable wrapToTable(List<?> values)
  {
    TableFormat format = new TableFormat(1, 1);
    for (int i = 0; i < values.size(); i++)
    {
      // Index 0 is named "value" and index 1 "value1", so the names run value, value1, value2.
      format.addField(createField(i == 0 ? FIELD_VALUE : FIELD_VALUE + i, values.get(i)));
    }
    DataRecord rec = new DataRecord(format);
    for (int i = 0; i < values.size(); i++)
    {
      // Set by index, which lines up with the order the fields were added.
      rec.setValue(i, toFieldValue(values.get(i)));
    }
    return rec.wrap();
  }
  
  private static FieldFormat createField(String name, Object value)
  {
    // The lookup is by exact class, so subclasses of Date or DataTable miss the map and are caught
    // by the instanceof checks below.
    Character type = value != null ? FieldFormat.getClassToTypeMap().get(value.getClass()) : null;
    if (type == null)
    {
      type = value instanceof DataTable ? FieldFormat.DATATABLE_FIELD : value instanceof Date ? FieldFormat.DATE_FIELD : FieldFormat.STRING_FIELD;
    }
    FieldFormat ff = FieldFormat.create(name, type);
    // Nullable so that a null entry can be stored.
    ff.setNullable(true);
    return ff;
  }
  
  private static Object toFieldValue(Object value)
  {
    // Keeps the value when it already fits the field createField picked for it; any other value
    // becomes its text.
    if (value == null || value instanceof DataTable || FieldFormat.getClassToTypeMap().containsKey(value.getClass()) || value instanceof Date)
    {
      return value;
    }
    return value.toString();
  }
  
  /**
   * UTF-8 when the bytes are valid UTF-8, else the platform charset.
   */
  public static Charset detectCharset(byte[] data)
  {
    if (data == null)
    {
      return StandardCharsets.UTF_8;
    }
    try
    {
      // Decodes the whole array with strict error handling, so one malformed sequence, such as a
      // lone byte above 0x7F, moves the result to the platform charset. Pure ASCII and empty
      // arrays decode fine and give UTF-8.
      StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
      return StandardCharsets.UTF_8;
    }
    catch (CharacterCodingException ex)
    {
      return Charset.defaultCharset();
    }
  }
  
  /**
   * Display text of a value: its selection value description if it has one.
   */
  public static String fieldValueToString(FieldFormat ff, Object value)
  {
    if (value == null)
    {
      return null;
    }
    // A choice with a null description falls through to the plain text of the value.
    if (ff.getSelectionValues() != null && ff.getSelectionValues().containsKey(value))
    {
      Object desc = ff.getSelectionValues().get(value);
      if (desc != null)
      {
        return desc.toString();
      }
    }
    if (value instanceof DataTable)
    {
      return ((DataTable) value).getDescription();
    }
    try
    {
      // A value of another class than the field's makes valueToString throw ClassCastException;
      // its own toString is used then.
      return ff.valueToString(value);
    }
    catch (ClassCastException ex)
    {
      return value.toString();
    }
  }
  
  public static DataTable formatToTable(TableFormat format, boolean readonly)
  {
    return DataTableBuilding.formatToTable(format, readonly);
  }
  
  /**
   * The field list of a format as a FIELDS_FORMAT table that must keep at least minRecords
   * fields.
   */
  public static DataTable createFieldsTable(TableFormat format, int minRecords)
  {
    DataTable fields = DataTableBuilding.formatToFieldsTable(format);
    fields.splitFormat();
    fields.getFormat().setMinRecords(minRecords);
    return fields;
  }
  
  public static Evaluator createEvaluator(DataTable table, ContextManager contextManager, Context context)
  {
    return new Evaluator(contextManager, context, table, null);
  }
  
  /**
   * Evaluates the bindings of the table's format that target cells ("field" or "field[row]") and
   * writes the results into the table; a binding without a row runs for every record. Bindings of
   * field properties are for editors and are skipped here. Failures are logged.
   */
  public static DataTable processBindings(DataTable table, Evaluator evaluator)
  {
    if (table == null)
    {
      return null;
    }
    // Set once for the whole table; each binding below only moves the default row.
    evaluator.setDefaultTable(table);
    for (Binding binding : table.getFormat().getBindings())
    {
      Reference target = binding.getTarget();
      // Skips bindings with no target field, bindings that target a field property, and bindings
      // whose field is not in the table.
      if (target == null || target.getField() == null || target.getProperty() != null || !table.hasField(target.getField()))
      {
        continue;
      }
      // A fixed row is clipped to the table's size. Example: row 3 in a 2-record table gives from
      // 3 and to 2, so nothing runs. Without a row, a 5-record table evaluates rows 0 to 4.
      int from = target.getRow() != null ? target.getRow() : 0;
      int to = target.getRow() != null ? Math.min(target.getRow() + 1, table.getRecordCount()) : table.getRecordCount();
      for (int i = from; i < to; i++)
      {
        try
        {
          // Set before each evaluation so references without a row resolve against record i.
          evaluator.getDefaultResolver().setDefaultRow(i);
          Object result = evaluator.evaluate(binding.getExpression());
          table.getRecord(i).setValueSmart(target.getField(), result);
        }
        catch (Exception ex)
        {
          // A failing record is logged and the loop goes on with the next record and binding.
          Log.BINDINGS.warn("Error processing binding '" + binding + "' for record " + i + ": " + ex.getMessage(), ex);
        }
      }
    }
    return table;
  }
  
  /**
   * Loads the bytes of data blocks that are stored apart (known by ID only) into the table,
   * nested tables included.
   */
  public static void inlineData(DataTable table, ContextManager contextManager, CallerController caller) throws ContextException
  {
    if (table == null)
    {
      return;
    }
    for (DataRecord rec : table)
    {
      for (FieldFormat ff : rec.getFormat())
      {
        Object value = rec.getValue(ff.getName());
        // Only blocks with no bytes but with an ID are fetched. A ContextException from a fetch
        // propagates and stops the walk.
        if (value instanceof Data)
        {
          Data data = (Data) value;
          if (data.getData() == null && data.getId() != null)
          {
            data.fetchData(contextManager, caller);
          }
        }
        else if (value instanceof DataTable)
        {
          // Nested tables are handled by recursion, to any depth.
          inlineData((DataTable) value, contextManager, caller);
        }
      }
    }
  }
  
  /**
   * Identifies a record: the value of its key field when there is one, else its row number.
   */
  public static String createRecordKeyString(DataRecord record, int row, String keyField)
  {
    if (record != null && keyField != null && record.hasField(keyField))
    {
      Object key = record.getValue(keyField);
      // The key text comes from the key field's valueToString; a null key gives null, not the row
      // number. Example: key field "id" holding 7 gives "7", and a record without that field at
      // row 3 gives "3".
      return key != null ? record.getFormat(keyField).valueToString(key) : null;
    }
    return String.valueOf(row);
  }
}
