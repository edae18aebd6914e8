/*
 * Turns a TableFormat into an editable DataTable and turns such a table back into a TableFormat.
 * The static block builds three nested meta-formats once, when the class loads. TABLE_FORMAT has
 * one record, and its "fields" cell is a FIELDS_FORMAT table with one record per field; each of
 * those records has a "selvals" cell that is a SELECTION_VALUES_FORMAT table. createTableFormat
 * reads a table of this shape by calling createFieldFormat on each record. formatToTable and
 * formatToFieldsTable write the same shape, optionally on read-only clones of the meta-formats.
 * Both directions look cells up through the shared name constants.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats described as tables, so that users can edit them: a TABLE_FORMAT record holds the
 * record limits and a FIELDS_FORMAT table with one record per field, whose selection values are a
 * SELECTION_VALUES_FORMAT table.
 */
public class DataTableBuilding
{
  /**
   * The reading side (createFieldFormat, createTableFormat) and the writing side
   * (formatToFieldsTable, formatToTable) both address cells through these names. The two sides
   * match only while they use the same constants.
   */
  public static final String FIELD_SELECTION_VALUES_VALUE = "value";
  public static final String FIELD_SELECTION_VALUES_DESCRIPTION = "description";
  
  public static final String FIELD_FIELDS_NAME = "name";
  public static final String FIELD_FIELDS_TYPE = "type";
  public static final String FIELD_FIELDS_DESCRIPTION = "description";
  public static final String FIELD_FIELDS_DEFAULT_VALUE = "defaultValue";
  public static final String FIELD_FIELDS_NULLABLE = "nullable";
  public static final String FIELD_FIELDS_READONLY = "readonly";
  public static final String FIELD_FIELDS_HIDDEN = "hidden";
  public static final String FIELD_FIELDS_KEY = "key";
  public static final String FIELD_FIELDS_SELECTION_VALUES = "selvals";
  public static final String FIELD_FIELDS_EXTENDABLE_SELECTION_VALUES = "extselvals";
  public static final String FIELD_FIELDS_HELP = "help";
  public static final String FIELD_FIELDS_GROUP = "group";
  public static final String FIELD_FIELDS_EDITOR = "editor";
  public static final String FIELD_FIELDS_EDITOR_OPTIONS = "editorOptions";
  
  public static final String FIELD_TABLE_MIN_RECORDS = "minRecords";
  public static final String FIELD_TABLE_MAX_RECORDS = "maxRecords";
  public static final String FIELD_TABLE_FIELDS = "fields";
  public static final String FIELD_TABLE_REORDERABLE = "reorderable";
  public static final String FIELD_TABLE_UNRESIZABLE = "unresizable";
  
  /**
   * TABLE_FORMAT is limited to exactly one record (minimum 1, maximum 1), so a described table
   * always has a single record. All three formats are shared static objects that the block below
   * fills.
   */
  public static final TableFormat SELECTION_VALUES_FORMAT = new TableFormat(true);
  public static final TableFormat FIELDS_FORMAT = new TableFormat(true);
  public static final TableFormat TABLE_FORMAT = new TableFormat(1, 1);
  
  /**
   * Order matters here: SELECTION_VALUES_FORMAT must be complete before it is used for the default
   * table of the selvals field. FIELDS_FORMAT must likewise be complete before TABLE_FORMAT's
   * fields column is built from it. Within each format, fields become columns in the order they
   * are added.
   */
  static
  {
    SELECTION_VALUES_FORMAT.addField("<" + FIELD_SELECTION_VALUES_VALUE + "><S><F=N><D=Value>");
    SELECTION_VALUES_FORMAT.addField("<" + FIELD_SELECTION_VALUES_DESCRIPTION + "><S><F=N><D=Description>");
    
    // The type column offers each code from typeNames() as a selection value, keyed by the code as
    // a one-character string. createFieldFormat later takes the first character of that string as
    // the type.
    FieldFormat type = FieldFormat.create("<" + FIELD_FIELDS_TYPE + "><S><A=S><D=Type>");
    for (Map.Entry<Character, String> en : typeNames().entrySet())
    {
      type.addSelectionValue(String.valueOf(en.getKey()), en.getValue());
    }
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_NAME + "><S><F=K><D=Name>");
    FIELDS_FORMAT.addField(type);
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_DESCRIPTION + "><S><F=N><D=Description>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_DEFAULT_VALUE + "><S><F=N><D=Default Value>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_NULLABLE + "><B><D=Nullable>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_READONLY + "><B><D=Read-only>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_HIDDEN + "><B><D=Hidden>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_KEY + "><B><D=Key Field>");
    // The column for selection values holds a nested table. Its default is an empty table of
    // SELECTION_VALUES_FORMAT, which createFieldFormat treats as "no selection values".
    FIELDS_FORMAT.addField(FieldFormat.create(FIELD_FIELDS_SELECTION_VALUES, FieldFormat.DATATABLE_FIELD, "Selection Values", new DataTable(SELECTION_VALUES_FORMAT), true));
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_EXTENDABLE_SELECTION_VALUES + "><B><D=Extendable Selection Values>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_HELP + "><S><F=N><D=Help>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_GROUP + "><S><F=N><D=Group>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_EDITOR + "><S><F=N><D=Editor>");
    FIELDS_FORMAT.addField("<" + FIELD_FIELDS_EDITOR_OPTIONS + "><S><F=N><D=Editor Options>");
    // The oldname column has no constant, and neither createFieldFormat nor formatToFieldsTable
    // reads or writes it.
    FIELDS_FORMAT.addField("<oldname><S><F=H>");
    // The validator is attached to the fields table as a whole, not to a single column.
    FIELDS_FORMAT.addTableValidator(new com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator());
    
    TABLE_FORMAT.addField("<" + FIELD_TABLE_MIN_RECORDS + "><I><A=0><D=Minimal Record Count>");
    TABLE_FORMAT.addField("<" + FIELD_TABLE_MAX_RECORDS + "><I><A=" + Integer.MAX_VALUE + "><D=Maximal Record Count>");
    TABLE_FORMAT.addField(FieldFormat.create(FIELD_TABLE_FIELDS, FieldFormat.DATATABLE_FIELD, "Fields", new DataTable(FIELDS_FORMAT)));
    TABLE_FORMAT.addField("<" + FIELD_TABLE_REORDERABLE + "><B><D=Reorderable>");
    TABLE_FORMAT.addField("<" + FIELD_TABLE_UNRESIZABLE + "><B><D=Unresizable>");
  }
  
  /**
   * A LinkedHashMap keeps the listed order, so the type selection values appear in exactly this
   * order, each named by FieldFormat.getTypeName.
   */
  private static Map<Character, String> typeNames()
  {
    Map<Character, String> res = new LinkedHashMap<Character, String>();
    for (char c : new char[] { FieldFormat.STRING_FIELD, FieldFormat.INTEGER_FIELD, FieldFormat.LONG_FIELD, FieldFormat.FLOAT_FIELD, FieldFormat.DOUBLE_FIELD, FieldFormat.BOOLEAN_FIELD, FieldFormat.DATE_FIELD,
        FieldFormat.DATATABLE_FIELD, FieldFormat.COLOR_FIELD, FieldFormat.DATA_FIELD })
    {
      res.put(c, FieldFormat.getTypeName(c));
    }
    return res;
  }
  
  // Table to format
  
  public static TableFormat createTableFormat(DataTable tableFormatTable) throws DataTableException
  {
    // Uses ClassicEncodingSettings built with true and always validates field names.
    return createTableFormat(tableFormatTable, new ClassicEncodingSettings(true), true);
  }
  
  /**
   * With validate, every field name must be a valid identifier. A table that does not describe a
   * valid format gives a DataTableException.
   */
  public static TableFormat createTableFormat(DataTable tableFormatTable, ClassicEncodingSettings settings, boolean validate) throws DataTableException
  {
    // A null table or an empty one gives a new TableFormat with its default limits rather than an
    // error.
    if (tableFormatTable == null || tableFormatTable.getRecordCount() == 0)
    {
      return new TableFormat();
    }
    try
    {
      // Only the first record is read, which matches TABLE_FORMAT's limit of one record.
      DataRecord rec = tableFormatTable.rec();
      // The reorderable column is optional and counts as false when it is absent. The minimum, the
      // maximum and the fields table are read without a hasField check.
      TableFormat tf = createTableFormat(rec.getInt(FIELD_TABLE_MIN_RECORDS), rec.getInt(FIELD_TABLE_MAX_RECORDS), rec.hasField(FIELD_TABLE_REORDERABLE) && rec.getBoolean(FIELD_TABLE_REORDERABLE),
          rec.getDataTable(FIELD_TABLE_FIELDS), settings);
      if (rec.hasField(FIELD_TABLE_UNRESIZABLE))
      {
        tf.setUnresizable(rec.getBoolean(FIELD_TABLE_UNRESIZABLE));
      }
      // Validation runs only after the whole format is built. The first field whose name fails
      // ContextUtils.isValidIdentifier ends the loop, and the message carries that name.
      if (validate)
      {
        for (FieldFormat ff : tf)
        {
          if (!ContextUtils.isValidIdentifier(ff.getName()))
          {
            throw new DataTableException("Invalid field name: " + ff.getName());
          }
        }
      }
      return tf;
    }
    catch (RuntimeException ex)
    {
      // Runtime failures while reading cells or building fields are reported as an invalid format,
      // with the cause kept. This includes a default value that its type cannot parse.
      throw new DataTableException("Invalid table format: " + ex.getMessage(), ex);
    }
  }
  
  public static TableFormat createTableFormat(int minRecords, int maxRecords, boolean reorderable, DataTable fields, ClassicEncodingSettings settings)
  {
    // Fields are added in record order, so the row order of the fields table becomes the column
    // order of the format. A null fields table gives a format with no fields.
    TableFormat tf = new TableFormat(minRecords, maxRecords);
    tf.setReorderable(reorderable);
    if (fields != null)
    {
      for (DataRecord rec : fields)
      {
        tf.addField(createFieldFormat(rec));
      }
    }
    return tf;
  }
  
  public static FieldFormat createFieldFormat(DataRecord rec)
  {
    String type = rec.getString(FIELD_FIELDS_TYPE);
    // A null or empty type falls back to STRING_FIELD. Otherwise only the first character counts,
    // so a longer string is read as the code it starts with.
    FieldFormat ff = FieldFormat.create(rec.getString(FIELD_FIELDS_NAME), type != null && type.length() > 0 ? type.charAt(0) : FieldFormat.STRING_FIELD);
    // The optional columns go through string() and bool(), so a fields table that lacks some of
    // them still converts and gets null or false for the missing ones.
    ff.setDescription(string(rec, FIELD_FIELDS_DESCRIPTION));
    ff.setNullable(bool(rec, FIELD_FIELDS_NULLABLE));
    ff.setReadonly(bool(rec, FIELD_FIELDS_READONLY));
    ff.setHidden(bool(rec, FIELD_FIELDS_HIDDEN));
    ff.setKeyField(bool(rec, FIELD_FIELDS_KEY));
    ff.setHelp(string(rec, FIELD_FIELDS_HELP));
    ff.setGroup(string(rec, FIELD_FIELDS_GROUP));
    ff.setEditor(string(rec, FIELD_FIELDS_EDITOR));
    ff.setEditorOptions(string(rec, FIELD_FIELDS_EDITOR_OPTIONS));
    // Selection values, and with them the extendable flag, are set only when the nested table
    // exists and has at least one record.
    if (rec.hasField(FIELD_FIELDS_SELECTION_VALUES) && rec.getDataTable(FIELD_FIELDS_SELECTION_VALUES) != null && rec.getDataTable(FIELD_FIELDS_SELECTION_VALUES).getRecordCount() > 0)
    {
      Map<Object, String> sv = new LinkedHashMap<Object, String>();
      for (DataRecord svr : rec.getDataTable(FIELD_FIELDS_SELECTION_VALUES))
      {
        String value = svr.getString(FIELD_SELECTION_VALUES_VALUE);
        // Each value text is parsed with this field's type, which is fixed at creation. A null
        // text becomes a null key. Two texts that parse to the same key keep only the later
        // description.
        sv.put(value != null ? ff.valueFromString(value) : null, svr.getString(FIELD_SELECTION_VALUES_DESCRIPTION));
      }
      ff.setExtendableSelectionValues(bool(rec, FIELD_FIELDS_EXTENDABLE_SELECTION_VALUES));
      ff.setSelectionValues(sv);
    }
    // The default value is parsed last, by the field's type. For example, a text that an integer
    // field cannot parse makes this method throw.
    String def = string(rec, FIELD_FIELDS_DEFAULT_VALUE);
    if (def != null)
    {
      ff.setDefault(ff.valueFromString(def));
    }
    return ff;
  }
  
  private static String string(DataRecord rec, String field)
  {
    // An absent column and a present null cell both give null.
    return rec.hasField(field) ? rec.getString(field) : null;
  }
  
  private static boolean bool(DataRecord rec, String field)
  {
    // An absent column or a null cell gives false, so getBoolean is only called on a non-null
    // value.
    return rec.hasField(field) && rec.getValue(field) != null && rec.getBoolean(field);
  }
  
  // Format to table
  
  public static DataTable formatToTable(TableFormat format)
  {
    return formatToTable(format, null, false);
  }
  
  public static DataTable formatToTable(TableFormat format, boolean readonly)
  {
    return formatToTable(format, null, readonly);
  }
  
  public static DataTable formatToTable(TableFormat format, ClassicEncodingSettings settings, boolean readonly)
  {
    // With readonly set, the static TABLE_FORMAT is not changed; a read-only clone is used
    // instead.
    TableFormat tf = readonly ? readonly(TABLE_FORMAT) : TABLE_FORMAT;
    // The flag makes the table start with its minimum number of records, so rec() has the single
    // record. A null format leaves that record with its default cells.
    DataTable res = new DataTable(tf, true);
    DataRecord rec = res.rec();
    if (format != null)
    {
      rec.setValue(FIELD_TABLE_MIN_RECORDS, format.getMinRecords());
      rec.setValue(FIELD_TABLE_MAX_RECORDS, format.getMaxRecords());
      rec.setValue(FIELD_TABLE_REORDERABLE, format.isReorderable());
      rec.setValue(FIELD_TABLE_UNRESIZABLE, format.isUnresizable());
      // The nested fields table follows the same readonly flag as the outer table.
      rec.setValue(FIELD_TABLE_FIELDS, formatToFieldsTable(format, readonly));
    }
    return res;
  }
  
  public static DataTable formatToFieldsTable(TableFormat format)
  {
    return formatToFieldsTable(format, false);
  }
  
  public static DataTable formatToFieldsTable(TableFormat format, boolean readonly)
  {
    // The format is iterated directly, so it must not be null here, unlike in formatToTable. The
    // result has one record per field, in field order.
    DataTable fields = new DataTable(readonly ? readonly(FIELDS_FORMAT) : FIELDS_FORMAT);
    for (FieldFormat ff : format)
    {
      DataRecord rec = fields.addRecord();
      rec.setValue(FIELD_FIELDS_NAME, ff.getName());
      rec.setValue(FIELD_FIELDS_TYPE, String.valueOf(ff.getType()));
      rec.setValue(FIELD_FIELDS_DESCRIPTION, ff.getDescription());
      Object def = ff.getDefaultValue();
      // The default is stored as text by valueToString, so that createFieldFormat can parse it
      // back with valueFromString.
      rec.setValue(FIELD_FIELDS_DEFAULT_VALUE, def != null ? ff.valueToString(def) : null);
      rec.setValue(FIELD_FIELDS_NULLABLE, ff.isNullable());
      rec.setValue(FIELD_FIELDS_READONLY, ff.isReadonly());
      rec.setValue(FIELD_FIELDS_HIDDEN, ff.isHidden());
      rec.setValue(FIELD_FIELDS_KEY, ff.isKeyField());
      // Fields without selection values keep the default empty nested table, which reads back as
      // "no selection values".
      if (ff.getSelectionValues() != null)
      {
        DataTable sv = new DataTable(SELECTION_VALUES_FORMAT);
        for (Object o : ff.getSelectionValues().entrySet())
        {
          Map.Entry en = (Map.Entry) o;
          // Keys are turned into text by the field and null keys stay null, which is the reverse
          // of the parsing in createFieldFormat.
          sv.addRecord(en.getKey() != null ? ff.valueToString(en.getKey()) : null, en.getValue());
        }
        rec.setValue(FIELD_FIELDS_SELECTION_VALUES, sv);
      }
      rec.setValue(FIELD_FIELDS_EXTENDABLE_SELECTION_VALUES, ff.isExtendableSelectionValues());
      rec.setValue(FIELD_FIELDS_HELP, ff.getHelp());
      rec.setValue(FIELD_FIELDS_GROUP, ff.getGroup());
      rec.setValue(FIELD_FIELDS_EDITOR, ff.getEditor());
      rec.setValue(FIELD_FIELDS_EDITOR_OPTIONS, ff.getEditorOptions());
    }
    return fields;
  }
  
  private static TableFormat readonly(TableFormat format)
  {
    // Read-only is set on the fields of format.clone() rather than on format itself, because the
    // formats passed in are the shared static meta-formats.
    TableFormat res = format.clone();
    for (FieldFormat ff : res)
    {
      ff.setReadonly(true);
    }
    return res;
  }
}
