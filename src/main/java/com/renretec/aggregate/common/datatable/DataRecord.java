/*
 * Holds one table row as an Object array indexed like the fields of its TableFormat, with an
 * optional id and a link to the owning DataTable. Values enter through setValue, setValueSmart or
 * the sequential add methods, which convert through FieldFormat.checkAndConvertValue and refuse
 * changes while the owning table is immutable. Values leave through raw getValue or the typed
 * getters, which convert on read when the field type differs. The array is padded lazily when a
 * shared format gains fields, and remapped by name when the table changes formats. encode writes
 * one bracketed element per field, and decode fills the fields back in that order.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.EncodingHelper;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One row of a table: a value per field of its format, each held in the field's class. Values not
 * set yet read as the field's default. Setting a value converts it to the field's class and checks
 * it; a value that does not fit throws IllegalArgumentException with the ValidationException as
 * cause.
 */
public class DataRecord implements Cloneable, java.io.Serializable
{
  /**
   * May be the same instance as the owning table's format, so fields added there show up here.
   * Reads by name then pad the array.
   */
  private TableFormat format;
  private Object[] data;
  private String id;
  /**
   * Set by DataTable when the record is added and cleared on removal and in clone. checkTable
   * reads it to block writes while the table is immutable.
   */
  private DataTable table;
  /**
   * The next index addValue writes. Only add calls advance it, so setValue by index or name never
   * moves it.
   */
  private int addPosition;
  
  public DataRecord()
  {
    this(new TableFormat());
  }
  
  public DataRecord(TableFormat format)
  {
    // A null format gives an empty format with zero fields, on which every add call throws.
    this.format = format != null ? format : new TableFormat();
    data = new Object[this.format.getFieldCount()];
    for (int i = 0; i < data.length; i++)
    {
      // a field flagged default override starts empty: its default is what an override proposes
      data[i] = this.format.getField(i).isDefaultOverride() ? null : this.format.getField(i).getDefaultValueCopy();
    }
  }
  
  /**
   * A record whose fields take the given values in order.
   */
  public DataRecord(TableFormat format, Object... values)
  {
    this(format);
    if (values != null)
    {
      for (Object value : values)
      {
        // More values than fields make addValue throw IllegalStateException. Fewer values leave
        // the remaining fields at their defaults.
        addValue(value);
      }
    }
  }
  
  // Format
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  public FieldFormat getFormat(String name)
  {
    return format.getField(name);
  }
  
  public FieldFormat getFormat(int index)
  {
    return format.getField(index);
  }
  
  public int getFieldCount()
  {
    return format.getFieldCount();
  }
  
  public boolean hasField(String name)
  {
    return format.hasField(name);
  }
  
  /**
   * Gives the record its own copy of the format of the table that holds it.
   */
  public void cloneFormatFromTable()
  {
    if (table != null)
    {
      setFormat(table.getFormat().clone());
    }
  }
  
  /**
   * Moves the values to another format by field name; fields the old format lacks take defaults.
   */
  void setFormat(TableFormat newFormat)
  {
    // Only the same instance short-circuits. An equal but distinct format still goes through the
    // remapping below.
    if (newFormat == format)
    {
      return;
    }
    Object[] newData = new Object[newFormat.getFieldCount()];
    for (int i = 0; i < newData.length; i++)
    {
      FieldFormat ff = newFormat.getField(i);
      int old = format.getFieldIndex(ff.getName());
      // A value is carried over only when the name and type both match. For example, old
      // (a:INTEGER, b:STRING) to new (b:STRING, c:INTEGER) keeps b's value and gives c its
      // default. A field whose type changed also takes the default; its value is not converted.
      if (old != -1 && format.getField(old).getType() == ff.getType())
      {
        newData[i] = data[old];
      }
      else
      {
        newData[i] = ff.getDefaultValueCopy();
      }
    }
    format = newFormat;
    data = newData;
  }
  
  public DataTable getTable()
  {
    return table;
  }
  
  void setTable(DataTable table)
  {
    this.table = table;
  }
  
  public String getId()
  {
    return id;
  }
  
  public DataRecord setId(String id)
  {
    this.id = id;
    return this;
  }
  
  // Reading
  
  private int index(String name)
  {
    int index = format.getFieldIndex(name);
    if (index == -1)
    {
      throw new IllegalArgumentException("Field '" + name + "' not found in record with format: " + format);
    }
    // The array is shorter than the format when fields were added after the record was made. For
    // example, a record built with 2 fields whose format grows to 4 is padded to 4 on the first
    // read by name. Index-based accessors do no such padding.
    if (index >= data.length)
    {
      // fields added to the format after the record was made take their defaults
      int set = data.length;
      data = Arrays.copyOf(data, format.getFieldCount());
      for (int i = set; i < data.length; i++)
      {
        data[i] = format.getField(i).getDefaultValueCopy();
      }
    }
    return index;
  }
  
  public Object getValue(String name)
  {
    return data[index(name)];
  }
  
  public Object getValue(int index)
  {
    return data[index];
  }
  
  public String getString(String name)
  {
    return (String) getTyped(index(name), FieldFormat.STRING_FIELD);
  }
  
  public String getString(int index)
  {
    return (String) getTyped(index, FieldFormat.STRING_FIELD);
  }
  
  public Integer getInt(String name)
  {
    return (Integer) getTyped(index(name), FieldFormat.INTEGER_FIELD);
  }
  
  public Integer getInt(int index)
  {
    return (Integer) getTyped(index, FieldFormat.INTEGER_FIELD);
  }
  
  public Long getLong(String name)
  {
    return (Long) getTyped(index(name), FieldFormat.LONG_FIELD);
  }
  
  public Long getLong(int index)
  {
    return (Long) getTyped(index, FieldFormat.LONG_FIELD);
  }
  
  public Boolean getBoolean(String name)
  {
    return (Boolean) getTyped(index(name), FieldFormat.BOOLEAN_FIELD);
  }
  
  public Boolean getBoolean(int index)
  {
    return (Boolean) getTyped(index, FieldFormat.BOOLEAN_FIELD);
  }
  
  public Float getFloat(String name)
  {
    return (Float) getTyped(index(name), FieldFormat.FLOAT_FIELD);
  }
  
  public Float getFloat(int index)
  {
    return (Float) getTyped(index, FieldFormat.FLOAT_FIELD);
  }
  
  public Double getDouble(String name)
  {
    return (Double) getTyped(index(name), FieldFormat.DOUBLE_FIELD);
  }
  
  public Double getDouble(int index)
  {
    return (Double) getTyped(index, FieldFormat.DOUBLE_FIELD);
  }
  
  public Date getDate(String name)
  {
    return (Date) getTyped(index(name), FieldFormat.DATE_FIELD);
  }
  
  public Date getDate(int index)
  {
    return (Date) getTyped(index, FieldFormat.DATE_FIELD);
  }
  
  public DataTable getDataTable(String name)
  {
    return (DataTable) getTyped(index(name), FieldFormat.DATATABLE_FIELD);
  }
  
  public DataTable getDataTable(int index)
  {
    return (DataTable) getTyped(index, FieldFormat.DATATABLE_FIELD);
  }
  
  public Color getColor(String name)
  {
    return (Color) getTyped(index(name), FieldFormat.COLOR_FIELD);
  }
  
  public Color getColor(int index)
  {
    return (Color) getTyped(index, FieldFormat.COLOR_FIELD);
  }
  
  public Data getData(String name)
  {
    return (Data) getTyped(index(name), FieldFormat.DATA_FIELD);
  }
  
  public Data getData(int index)
  {
    return (Data) getTyped(index, FieldFormat.DATA_FIELD);
  }
  
  /**
   * A value read as another type than its field's is converted (e.g. getString of an int field).
   */
  private Object getTyped(int index, char type)
  {
    Object value = data[index];
    FieldFormat ff = format.getField(index);
    // A null is returned as null, and a matching type returns the stored object unconverted.
    if (value == null || ff.getType() == type)
    {
      return value;
    }
    try
    {
      // Converts through a throwaway field of the requested type with validation off. The stored
      // value is left as it was.
      return FieldFormat.create("_", type).checkAndConvertValue(value, false);
    }
    catch (ValidationException ex)
    {
      throw new IllegalStateException("Field '" + ff.getName() + "' of type '" + ff.getTypeName() + "' cannot be read as '" + FieldFormat.getTypeName(type) + "': " + ex.getMessage(), ex);
    }
  }
  
  public String getValueAsString(String name)
  {
    return getValueAsString(index(name));
  }
  
  public String valueAsString(String name)
  {
    return getValueAsString(name);
  }
  
  public String getValueAsString(int index)
  {
    FieldFormat ff = format.getField(index);
    Object value = data[index];
    // A null value yields null rather than the field's text form of null.
    return value != null ? ff.valueToString(value) : null;
  }
  
  /**
   * The description of the value among the field's selection values, else the value as text.
   */
  public String getValueDescription(String name)
  {
    FieldFormat ff = getFormat(name);
    Object value = getValue(name);
    if (ff.getSelectionValues() != null && ff.getSelectionValues().containsKey(value))
    {
      // A selection entry whose description is null falls through to the value's text form.
      String desc = (String) ff.getSelectionValues().get(value);
      if (desc != null)
      {
        return desc;
      }
    }
    return value != null ? ff.valueToString(value) : null;
  }
  
  // Writing
  
  public DataRecord setValue(String name, Object value)
  {
    return setValue(index(name), value);
  }
  
  public DataRecord setValue(String name, Object value, boolean validate)
  {
    return setValue(index(name), value, validate);
  }
  
  public DataRecord setValue(int index, Object value)
  {
    return setValue(index, value, true);
  }
  
  public DataRecord setValue(int index, Object value, boolean validate)
  {
    // Checked before conversion, so a record of an immutable table rejects even an invalid value
    // this way.
    checkTable();
    FieldFormat ff = format.getField(index);
    try
    {
      // The validate flag is passed on to checkAndConvertValue. A ValidationException is wrapped
      // in IllegalArgumentException and keeps it as the cause.
      data[index] = ff.checkAndConvertValue(value, validate);
    }
    catch (ValidationException ex)
    {
      throw new IllegalArgumentException("Illegal value of field '" + ff.getName() + "': " + ex.getMessage(), ex);
    }
    return this;
  }
  
  /**
   * Like setValue, but a value the field does not take is converted through its text form, and a
   * value that still does not fit is ignored.
   */
  public DataRecord setValueSmart(String name, Object value)
  {
    return setValueSmart(index(name), value);
  }
  
  public DataRecord setValueSmart(int index, Object value)
  {
    checkTable();
    FieldFormat ff = format.getField(index);
    try
    {
      // The first attempt is validated. On failure, the value's toString is parsed by
      // valueFromString and checked again.
      data[index] = ff.checkAndConvertValue(value, true);
      return this;
    }
    catch (ValidationException ex)
    {
      // Try the text form below
    }
    try
    {
      Object converted = value != null ? ff.valueFromString(value.toString()) : null;
      data[index] = ff.checkAndConvertValue(converted, true);
    }
    catch (Exception ex)
    {
      // Any failure of the second attempt, including parse errors, leaves the stored value
      // unchanged and is thrown as IllegalArgumentException.
      throw new IllegalArgumentException("Illegal value of field '" + ff.getName() + "': " + value, ex);
    }
    return this;
  }
  
  /**
   * Sets the next field not yet set by an add call.
   */
  public DataRecord addValue(Object value)
  {
    // Example: a 3-field record built with 2 values accepts one more addValue into field 2, and a
    // fourth add throws here.
    if (addPosition >= data.length)
    {
      throw new IllegalStateException("Cannot add value to record: all " + data.length + " fields are already set");
    }
    setValue(addPosition, value);
    // Advanced only after setValue succeeds, so a rejected value does not use up the slot.
    addPosition++;
    return this;
  }
  
  public DataRecord addString(String value)
  {
    return addValue(value);
  }
  
  public DataRecord addInt(Integer value)
  {
    return addValue(value);
  }
  
  public DataRecord addLong(Long value)
  {
    return addValue(value);
  }
  
  /**
   * The primitive overloads are autoboxed and then take the same path as addValue.
   */
  public DataRecord addLong(long value)
  {
    return addValue(value);
  }
  
  public DataRecord addFloat(float value)
  {
    return addValue(value);
  }
  
  public DataRecord addDouble(double value)
  {
    return addValue(value);
  }
  
  public DataRecord addBoolean(Boolean value)
  {
    return addValue(value);
  }
  
  public DataRecord addFloat(Float value)
  {
    return addValue(value);
  }
  
  public DataRecord addDouble(Double value)
  {
    return addValue(value);
  }
  
  public DataRecord addDate(Date value)
  {
    return addValue(value);
  }
  
  public DataRecord addDataTable(DataTable value)
  {
    return addValue(value);
  }
  
  public DataRecord addColor(Color value)
  {
    return addValue(value);
  }
  
  public DataRecord addData(Data value)
  {
    return addValue(value);
  }
  
  private void checkTable()
  {
    // A record that no table holds is always writable.
    if (table != null && table.isImmutable())
    {
      throw new IllegalStateException("Record of an immutable table cannot be changed");
    }
  }
  
  // Whole record
  
  public DataTable wrap()
  {
    // The new table takes this record's format and becomes the record's owner.
    return new DataTable(this);
  }
  
  /**
   * Checks every value against its field and the format's record validators.
   */
  public void validate(DataTable table) throws ValidationException
  {
    for (int i = 0; i < data.length; i++)
    {
      // Validation on, with the converted result discarded, so stored values stay as they are. The
      // first failing field ends the check before any record validator runs.
      format.getField(i).checkAndConvertValue(data[i], true);
    }
    for (com.renretec.aggregate.common.datatable.validator.RecordValidator rv : format.getRecordValidators())
    {
      // Record validators receive the table passed in, which may be null.
      rv.validate(table, this);
    }
  }
  
  public String encode(boolean useVisibleSeparators)
  {
    return encode(new ClassicEncodingSettings(useVisibleSeparators));
  }
  
  /**
   * The values only, each in brackets; the record id, if any, comes first as "<I=id>".
   */
  public String encode(ClassicEncodingSettings settings)
  {
    StringBuilder sb = new StringBuilder();
    if (id != null)
    {
      // The id comes before the values. decode recognises it by its element name wherever it
      // appears.
      sb.append(EncodingHelper.element("I", EncodingHelper.escape(id)));
    }
    for (int i = 0; i < data.length; i++)
    {
      // Null values are passed to valueToEncodedString as well, so the field decides how a null is
      // written.
      sb.append('<').append(format.getField(i).valueToEncodedString(data[i])).append('>');
    }
    return sb.toString();
  }
  
  void decode(List<EncodingHelper.Element> values)
  {
    // i counts only value elements, so the id element does not shift field positions. Extra
    // elements past the field count are ignored, and missing ones leave fields at their defaults.
    int i = 0;
    for (EncodingHelper.Element el : values)
    {
      if ("I".equals(el.getName()))
      {
        id = EncodingHelper.unescape(el.getValue());
        continue;
      }
      if (i >= data.length)
      {
        break;
      }
      // Writes straight into the array, with neither checkAndConvertValue nor the immutability
      // check.
      data[i] = format.getField(i).valueFromEncodedString(el.getContent());
      i++;
    }
  }
  
  public String dataAsString()
  {
    return dataAsString(true, true);
  }
  
  public String dataAsString(boolean showFieldNames, boolean showHiddenFields)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < data.length; i++)
    {
      FieldFormat ff = format.getField(i);
      if (ff.isHidden() && !showHiddenFields)
      {
        continue;
      }
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      if (showFieldNames)
      {
        // The field is written through its own toString.
        sb.append(ff).append('=');
      }
      Object value = data[i];
      // Nested tables are rendered recursively in brackets, and nulls as the word null.
      sb.append(value instanceof DataTable ? "[" + ((DataTable) value).dataAsString() + "]" : value != null ? ff.valueToString(value) : "null");
    }
    return sb.toString();
  }
  
  @Override
  public DataRecord clone()
  {
    try
    {
      DataRecord cl = (DataRecord) super.clone();
      // The copy belongs to no table, so it can be added elsewhere. It shares the format and the
      // id string with the original.
      cl.table = null;
      cl.data = new Object[data.length];
      for (int i = 0; i < data.length; i++)
      {
        Object value = data[i];
        if (value instanceof DataTable)
        {
          // Nested tables, Data and Date are copied. Any other value is shared by reference.
          value = ((DataTable) value).clone();
        }
        else if (value instanceof Data)
        {
          value = ((Data) value).clone();
        }
        else if (value instanceof Date)
        {
          value = new Date(((Date) value).getTime());
        }
        cl.data[i] = value;
      }
      return cl;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  /**
   * Records are equal when their fields (by name and type) and values are.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof DataRecord))
    {
      return false;
    }
    DataRecord other = (DataRecord) obj;
    // Compares field counts from the formats, not array lengths.
    if (other.getFieldCount() != getFieldCount())
    {
      return false;
    }
    for (int i = 0; i < data.length; i++)
    {
      FieldFormat ff = format.getField(i);
      FieldFormat off = other.format.getField(i);
      // Only names and types are compared, not other field attributes. Nested tables compare
      // through DataTable.equals.
      if (!ff.getName().equals(off.getName()) || ff.getType() != off.getType())
      {
        return false;
      }
      Object a = data[i];
      Object b = other.data[i];
      if (a == null ? b != null : !a.equals(b))
      {
        return false;
      }
    }
    // Two records with the same values but different ids are unequal.
    return id == null ? other.id == null : id.equals(other.id);
  }
  
  @Override
  public int hashCode()
  {
    int h = 0;
    for (Object value : data)
    {
      // Hashes the values only. Records that are equal have equal values, so they still get equal
      // hashes.
      h = h * 31 + (value != null ? value.hashCode() : 0);
    }
    return h;
  }
  
  @Override
  public String toString()
  {
    // Hidden fields are left out.
    return dataAsString(true, false);
  }
}
