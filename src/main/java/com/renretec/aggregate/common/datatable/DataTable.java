/*
 * Holds a list of DataRecords under one TableFormat, plus an optional timestamp and quality, and
 * owns each record: every add or set path calls setTable so the record can consult the immutable
 * flag, and removals clear that link. Mutators call checkImmutable first. setFormat pushes a new
 * format down to every record, which remaps its values by name. encode writes format, record,
 * timestamp and quality elements in that order, optionally replacing the format with a cache ID.
 * The private decode reads the same elements in document order, so a format element must come
 * before the records that use it.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.EncodingHelper;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.datatable.encoding.KnownFormatCollector;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.expression.Evaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A table: a format and the records that follow it, with a timestamp. The text form (encode) is
 * "<F=format><R=record>...<T=timestamp>", and new DataTable(text) reads it back.
 */
public class DataTable implements Iterable<DataRecord>, Cloneable, java.io.Serializable
{
  private static final String ELEMENT_FORMAT = "F";
  private static final String ELEMENT_RECORD = "R";
  private static final String ELEMENT_TIMESTAMP = "T";
  /**
   * Written after the timestamp, and only when a quality is set.
   */
  private static final String ELEMENT_QUALITY = "Q";
  
  /**
   * Records created by addRecord share this instance, so changes to it affect them directly.
   */
  private TableFormat format;
  private List<DataRecord> records = new ArrayList<DataRecord>();
  private Date timestamp;
  private Integer quality;
  /**
   * One-way. Only clone yields a mutable copy.
   */
  private boolean immutable;
  
  public DataTable()
  {
    this(new TableFormat());
  }
  
  public DataTable(TableFormat format)
  {
    this.format = format != null ? format : new TableFormat();
  }
  
  /**
   * With createEmptyRecords, the table starts with as many default records as its format needs.
   */
  public DataTable(TableFormat format, boolean createEmptyRecords)
  {
    this(format);
    if (createEmptyRecords)
    {
      // Records are built with defaults, so the table holds exactly minRecords of them.
      for (int i = 0; i < this.format.getMinRecords(); i++)
      {
        addRecord();
      }
    }
  }
  
  public DataTable(TableFormat format, int emptyRecords)
  {
    this(format);
    for (int i = 0; i < emptyRecords; i++)
    {
      addRecord();
    }
  }
  
  /**
   * A table with one record holding the given values in field order.
   */
  public DataTable(TableFormat format, Object... firstRecordData)
  {
    this(format);
    addRecord(firstRecordData);
  }
  
  public DataTable(DataRecord record)
  {
    this(record.getFormat());
    addRecord(record);
  }
  
  public DataTable(String data)
  {
    this(data, new ClassicEncodingSettings(true));
  }
  
  public DataTable(String data, ClassicEncodingSettings settings)
  {
    // The cast selects the format constructor. Without an F element in the text, records are
    // decoded against the empty format and all their values are dropped.
    this((TableFormat) null);
    decode(data, settings);
  }
  
  /**
   * Records encoded without their format (settings with encodeFormat off), read with this format.
   */
  public DataTable(TableFormat format, String data, ClassicEncodingSettings settings) throws DataTableException
  {
    this(format);
    try
    {
      decode(data, settings);
    }
    catch (RuntimeException ex)
    {
      // Wraps runtime errors, such as a malformed timestamp, in the checked DataTableException.
      // The string-only constructors let them propagate.
      throw new DataTableException("Error decoding table: " + ex.getMessage(), ex);
    }
  }
  
  // Format
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  public FieldFormat getFormat(int index)
  {
    return format.getField(index);
  }
  
  public FieldFormat getFormat(String name)
  {
    return format.getField(name);
  }
  
  public void setFormat(TableFormat format)
  {
    checkImmutable();
    this.format = format != null ? format : new TableFormat();
    for (DataRecord rec : records)
    {
      // Values keep their field when the name and type match. Fields with a changed type revert to
      // their defaults.
      rec.setFormat(this.format);
    }
  }
  
  /**
   * Takes the given instance as format when it equals the current one, so that tables share their
   * definition's format; returns whether it did.
   */
  public boolean substituteFormat(TableFormat newFormat)
  {
    // Null, the same instance or an unequal format leaves the table untouched. An equal one goes
    // through setFormat, which remaps the records to it.
    if (newFormat == null || newFormat == format || !format.equals(newFormat))
    {
      return false;
    }
    setFormat(newFormat);
    return true;
  }
  
  /**
   * Gives the table a private copy of its format, so changing it affects no other table.
   */
  public void splitFormat()
  {
    // The clone is a new instance, so every record is remapped onto it as well.
    setFormat(format.clone());
  }
  
  public int getFieldCount()
  {
    return format.getFieldCount();
  }
  
  public boolean hasField(String name)
  {
    return format.hasField(name);
  }
  
  // Records
  
  public Integer getRecordCount()
  {
    return records.size();
  }
  
  public DataRecord getRecord(int index)
  {
    return records.get(index);
  }
  
  public List<DataRecord> getRecords()
  {
    // The list is read-only, but the records in it can still be changed.
    return Collections.unmodifiableList(records);
  }
  
  /**
   * Its remove() removes from the table the record that next() returned last.
   */
  public Iterator<DataRecord> iterator()
  {
    final Iterator<DataRecord> it = records.iterator();
    return new Iterator<DataRecord>()
    {
      private DataRecord last;
      
      public boolean hasNext()
      {
        return it.hasNext();
      }
      
      public DataRecord next()
      {
        // Remembered so remove can detach the record from the table.
        return last = it.next();
      }
      
      public void remove()
      {
        // Checked before the underlying removal, so an immutable table keeps its records.
        checkImmutable();
        it.remove();
        last.setTable(null);
      }
    };
  }
  
  /**
   * Iterates from the record at the given index.
   */
  public Iterator<DataRecord> iterator(int first)
  {
    // The list is unmodifiable, so this iterator's remove throws UnsupportedOperationException.
    // first must lie between 0 and the record count.
    return getRecords().listIterator(first);
  }
  
  public DataRecord getRecordById(String id)
  {
    // A null id never matches, not even records that have no id.
    if (id == null)
    {
      return null;
    }
    for (DataRecord rec : records)
    {
      if (id.equals(rec.getId()))
      {
        return rec;
      }
    }
    return null;
  }
  
  /**
   * The first record, or null for an empty table.
   */
  public DataRecord rec()
  {
    return records.isEmpty() ? null : records.get(0);
  }
  
  /**
   * The first field of the first record.
   */
  public Object get()
  {
    DataRecord rec = rec();
    // A record with no fields gives null.
    return rec != null && rec.getFieldCount() > 0 ? rec.getValue(0) : null;
  }
  
  /**
   * One field and exactly one record.
   */
  public boolean isOneCellTable()
  {
    // getRecordCount's Integer is unboxed for the comparison.
    return format.getFieldCount() == 1 && getRecordCount() == 1;
  }
  
  public DataRecord addRecord()
  {
    // The record uses this table's format instance.
    DataRecord rec = new DataRecord(format);
    addRecord(rec);
    return rec;
  }
  
  public DataRecord addRecord(Object... values)
  {
    DataRecord rec = new DataRecord(format, values);
    addRecord(rec);
    return rec;
  }
  
  public DataTable addRecord(DataRecord record)
  {
    return addRecord(records.size(), record);
  }
  
  /**
   * A table without fields and records takes the format of the first record added to it.
   */
  public DataTable addRecord(int index, DataRecord record)
  {
    checkImmutable();
    if (record == null)
    {
      throw new IllegalArgumentException("Record is null");
    }
    // The table adopts the record's format instance only while it is empty and has no fields.
    // Otherwise the record keeps its own format and is not converted.
    if (records.isEmpty() && format.getFieldCount() == 0 && record.getFieldCount() > 0)
    {
      format = record.getFormat();
    }
    record.setTable(this);
    records.add(index, record);
    return this;
  }
  
  /**
   * Adds a record that stays owned by another table (for views of tables).
   */
  protected void addViewRecord(DataRecord record)
  {
    // Neither the owner nor the immutability check is touched. The record still belongs to its
    // original table, whose flag governs writes to it.
    records.add(record);
  }
  
  protected void setFormatInternal(TableFormat format)
  {
    // Unlike setFormat, records are not remapped.
    this.format = format;
  }
  
  public void setRecord(int index, DataRecord record)
  {
    checkImmutable();
    record.setTable(this);
    // The index must exist. This replaces the record there rather than inserting.
    records.set(index, record);
  }
  
  public DataRecord removeRecord(int index)
  {
    checkImmutable();
    DataRecord rec = records.remove(index);
    rec.setTable(null);
    return rec;
  }
  
  public void removeRecord(DataRecord record)
  {
    checkImmutable();
    for (int i = 0; i < records.size(); i++)
    {
      // Looks for the same instance first.
      if (records.get(i) == record)
      {
        removeRecord(i);
        return;
      }
    }
    // Falls back to equals, so a clone removes the first record equal to it.
    int index = records.indexOf(record);
    if (index != -1)
    {
      removeRecord(index);
    }
  }
  
  /**
   * Removes every record equal to the given one.
   */
  public void removeRecords(DataRecord record)
  {
    checkImmutable();
    for (Iterator<DataRecord> it = records.iterator(); it.hasNext();)
    {
      // Uses equals, so copies of the record also match.
      if (it.next().equals(record))
      {
        it.remove();
      }
    }
  }
  
  public void swapRecords(int index1, int index2)
  {
    checkImmutable();
    Collections.swap(records, index1, index2);
  }
  
  public void reorderRecord(DataRecord record, int index)
  {
    checkImmutable();
    int old = records.indexOf(record);
    if (old == -1)
    {
      throw new IllegalArgumentException("Record not in table: " + record);
    }
    records.remove(old);
    // The index is clamped after removal. For example, with 5 records, moving one to index 10
    // inserts it at 4, which is the end. A negative index throws.
    records.add(Math.min(index, records.size()), record);
  }
  
  /**
   * Appends copies of the other table's records, converted to this format by field name.
   */
  public void append(DataTable other)
  {
    for (DataRecord rec : other)
    {
      // The default record in this format is filled from matching fields by DataTableReplication.
      DataRecord copy = addRecord();
      DataTableReplication.copyRecord(rec, copy, true, true, null);
    }
  }
  
  /**
   * Adds default records up to the minimum and removes those past the maximum.
   */
  public void fixRecords()
  {
    // Both loops go through addRecord and removeRecord, so an immutable table throws here. Surplus
    // records are removed from the end.
    while (records.size() < format.getMinRecords())
    {
      addRecord();
    }
    while (records.size() > format.getMaxRecords())
    {
      removeRecord(records.size() - 1);
    }
  }
  
  // Search and order
  
  /**
   * The first record whose field equals the value, after converting it to the field's class.
   */
  public DataRecord select(String field, Object value)
  {
    int index = indexOf(field, value);
    return index != -1 ? records.get(index) : null;
  }
  
  public DataRecord select(DataTableQuery query)
  {
    for (DataRecord rec : records)
    {
      if (query.matches(rec))
      {
        return rec;
      }
    }
    return null;
  }
  
  public List<DataRecord> selectAll(DataTableQuery query)
  {
    List<DataRecord> res = new ArrayList<DataRecord>();
    for (DataRecord rec : records)
    {
      if (query.matches(rec))
      {
        res.add(rec);
      }
    }
    return res;
  }
  
  public Integer findIndex(String field, Object value)
  {
    int index = indexOf(field, value);
    // Returns null rather than -1 when nothing matches.
    return index != -1 ? index : null;
  }
  
  private int indexOf(String field, Object value)
  {
    FieldFormat ff = format.getField(field);
    if (ff == null)
    {
      return -1;
    }
    // The value is converted once to the field's class, then compared with equals.
    Object converted = QueryCondition.convert(ff, value);
    for (int i = 0; i < records.size(); i++)
    {
      DataRecord rec = records.get(i);
      // Skips records whose own format lacks the field.
      if (!rec.hasField(field))
      {
        continue;
      }
      Object v = rec.getValue(field);
      if (v == null ? converted == null : v.equals(converted))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Stable sort by a field; nulls come first in ascending order.
   */
  public void sort(final String field, final boolean ascending)
  {
    checkImmutable();
    Collections.sort(records, new Comparator<DataRecord>()
    {
      public int compare(DataRecord r1, DataRecord r2)
      {
        // A record lacking the field makes getValue throw IllegalArgumentException. Negating the
        // result puts nulls last when descending.
        int res = DataTableUtils.compareValues(r1.getValue(field), r2.getValue(field));
        return ascending ? res : -res;
      }
    });
  }
  
  // Properties
  
  public Date getTimestamp()
  {
    return timestamp;
  }
  
  public void setTimestamp(Date timestamp)
  {
    this.timestamp = timestamp;
  }
  
  /**
   * The quality code of the value (see Quality), null if unknown.
   */
  public Integer getQuality()
  {
    return quality;
  }
  
  public void setQuality(Integer quality)
  {
    this.quality = quality;
  }
  
  /**
   * The naming expression of the format evaluated on this table; without one, the values of a
   * single record or the record count.
   */
  public String getDescription()
  {
    if (format.getNamingExpression() != null)
    {
      try
      {
        // The naming expression is evaluated with this table as its data. Any failure returns the
        // exception's message as the description.
        Object res = new Evaluator(null, null, this, null).evaluate(format.getNamingExpression());
        return res != null ? res.toString() : null;
      }
      catch (Exception ex)
      {
        return ex.getMessage();
      }
    }
    if (records.size() == 1)
    {
      DataRecord rec = records.get(0);
      // A single field gives its value's text. Otherwise it gives the values without names and
      // with hidden fields omitted.
      return rec.getFieldCount() == 1 ? rec.getValueAsString(0) : rec.dataAsString(false, false);
    }
    // For example, 0 records give "0 records" and 3 give "3 records".
    return records.size() + (records.size() == 1 ? " record" : " records");
  }
  
  public boolean isImmutable()
  {
    return immutable;
  }
  
  /**
   * Forbids any further change of records and values.
   */
  public void makeImmutable()
  {
    // The timestamp and quality setters do not check this flag.
    immutable = true;
  }
  
  public DataTable cloneIfImmutable()
  {
    // A mutable table is returned as-is, so the caller may share it.
    return immutable ? clone() : this;
  }
  
  private void checkImmutable()
  {
    if (immutable)
    {
      throw new IllegalStateException("Immutable table cannot be changed");
    }
  }
  
  // Validation
  
  public void validate() throws ValidationException
  {
    validate(null, null, null);
  }
  
  /**
   * Checks the record count, every record and the format's table validators.
   */
  public void validate(ContextManager contextManager, Context context, CallerController caller) throws ValidationException
  {
    // The record count is checked before any record.
    if (records.size() < format.getMinRecords())
    {
      throw new ValidationException("Too few records: " + records.size() + ", minimum is " + format.getMinRecords());
    }
    if (records.size() > format.getMaxRecords())
    {
      throw new ValidationException("Too many records: " + records.size() + ", maximum is " + format.getMaxRecords());
    }
    for (DataRecord rec : records)
    {
      // Each record's validators receive this table.
      rec.validate(this);
    }
    for (TableValidator tv : format.getTableValidators())
    {
      tv.validate(this, contextManager, context, caller);
    }
  }
  
  // Encoding
  
  public String encode()
  {
    return encode(true);
  }
  
  public String encode(boolean useVisibleSeparators)
  {
    return encode(new ClassicEncodingSettings(useVisibleSeparators));
  }
  
  /**
   * With a format cache and a collector of formats the peer knows, a known format is sent as its
   * ID only, and a new one as its ID followed by its text.
   */
  public String encode(ClassicEncodingSettings settings)
  {
    if (settings == null)
    {
      settings = new ClassicEncodingSettings(true);
    }
    StringBuilder sb = new StringBuilder();
    if (settings.isEncodeFormat())
    {
      // The format element comes first so decode has the format before it reads any record.
      sb.append('<').append(ELEMENT_FORMAT).append('=').append(encodeFormat(settings)).append('>');
    }
    for (DataRecord rec : records)
    {
      sb.append('<').append(ELEMENT_RECORD).append('=').append(rec.encode(settings)).append('>');
    }
    if (timestamp != null)
    {
      // Stored as milliseconds from getTime, and parsed back the same way.
      sb.append(EncodingHelper.element(ELEMENT_TIMESTAMP, String.valueOf(timestamp.getTime())));
    }
    if (quality != null)
    {
      sb.append(EncodingHelper.element(ELEMENT_QUALITY, String.valueOf(quality)));
    }
    return sb.toString();
  }
  
  private String encodeFormat(ClassicEncodingSettings settings)
  {
    FormatCache cache = settings.getFormatCache();
    KnownFormatCollector collector = settings.getKnownFormatCollector();
    // IDs are used only when both a cache and a collector are set and the format has fields.
    if (cache != null && collector != null && format.getFieldCount() > 0)
    {
      Integer id = cache.addIfNotExists(format);
      // The ID alone is written only once the collector reports it known and marked. Before that,
      // makeKnown records it and the ID is prefixed to the full format text, e.g. 7 followed by
      // the format.
      if (collector.isKnown(id) && collector.isMarked(id))
      {
        return String.valueOf(id);
      }
      collector.makeKnown(id, false);
      return id + format.encode(settings);
    }
    return format.encode(settings);
  }
  
  private void decode(String data, ClassicEncodingSettings settings)
  {
    if (settings == null)
    {
      settings = new ClassicEncodingSettings(true);
    }
    for (EncodingHelper.Element el : EncodingHelper.parse(data))
    {
      String name = el.getName();
      if (ELEMENT_FORMAT.equals(name))
      {
        // Each F element replaces the format for the records that follow it.
        format = decodeFormat(el.getValue(), settings);
      }
      else if (ELEMENT_RECORD.equals(name))
      {
        DataRecord rec = new DataRecord(format);
        // Records before any F element use the format the constructor set.
        rec.decode(EncodingHelper.parse(el.getValue()));
        rec.setTable(this);
        records.add(rec);
      }
      else if (ELEMENT_TIMESTAMP.equals(name))
      {
        // The value is trimmed. A malformed number throws NumberFormatException.
        timestamp = new Date(Long.parseLong(el.getValue().trim()));
      }
      else if (ELEMENT_QUALITY.equals(name))
      {
        quality = Integer.valueOf(el.getValue().trim());
      }
    }
  }
  
  private TableFormat decodeFormat(String text, ClassicEncodingSettings settings)
  {
    TableFormat tf = new TableFormat(text, settings, false);
    FormatCache cache = settings.getFormatCache();
    // The cache may return a stored instance, so decoded tables can share one format.
    return cache != null ? cache.resolve(tf) : tf;
  }
  
  public String dataAsString()
  {
    return dataAsString(true, true);
  }
  
  public String dataAsString(boolean showFieldNames, boolean showHiddenFields)
  {
    StringBuilder sb = new StringBuilder();
    for (DataRecord rec : records)
    {
      if (sb.length() > 0)
      {
        sb.append("; ");
      }
      sb.append(rec.dataAsString(showFieldNames, showHiddenFields));
    }
    return sb.toString();
  }
  
  // Object
  
  /**
   * A deep copy sharing the format; the copy is never immutable.
   */
  @Override
  public DataTable clone()
  {
    try
    {
      DataTable cl = (DataTable) super.clone();
      // The copy shares the format. Quality is carried over by super.clone, and each record copy
      // is owned by the new table.
      cl.immutable = false;
      cl.records = new ArrayList<DataRecord>(records.size());
      for (DataRecord rec : records)
      {
        DataRecord copy = rec.clone();
        copy.setTable(cl);
        cl.records.add(copy);
      }
      if (timestamp != null)
      {
        cl.timestamp = new Date(timestamp.getTime());
      }
      return cl;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  /**
   * Tables are equal when their formats and records are.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof DataTable))
    {
      return false;
    }
    DataTable other = (DataTable) obj;
    // Timestamp and quality are not part of equality.
    if (!format.equals(other.format) || records.size() != other.getRecordCount())
    {
      return false;
    }
    for (int i = 0; i < records.size(); i++)
    {
      if (!records.get(i).equals(other.getRecord(i)))
      {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public int hashCode()
  {
    // Equal tables have equal record lists, so their hashes agree.
    return records.hashCode();
  }
  
  @Override
  public String toString()
  {
    return getDescription();
  }
}
