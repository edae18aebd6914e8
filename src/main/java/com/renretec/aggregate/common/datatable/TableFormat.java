/*
 * Keeps a table's field formats in order, with a name-to-position map that every field change
 * rebuilds, plus record-count limits, option flags, validators, bindings and a naming expression.
 * The text constructor decodes the form that encode writes, so a format can be sent as a string
 * and rebuilt, and equals and hashCode compare those encoded strings. Setters and field changes
 * call checkImmutable, so they throw once makeImmutable has run. clone gives an unfrozen copy with
 * no ID and its own field formats, which can be changed and frozen again.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.EncodingHelper;
import com.renretec.aggregate.common.datatable.validator.RecordValidator;
import com.renretec.aggregate.common.datatable.validator.TableExpressionValidator;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Format of a table: its fields in order, the allowed record count, validators, bindings and a
 * naming expression. The text form is each field's text in brackets followed by the table
 * options, e.g. "<<name><S>><<count><I>><M=1><X=1>".
 */
public class TableFormat implements Iterable<FieldFormat>, Cloneable, java.io.Serializable
{
  public static final int DEFAULT_MIN_RECORDS = 0;
  public static final int DEFAULT_MAX_RECORDS = Integer.MAX_VALUE;
  
  /**
   * A minimum and maximum of zero records, so it allows no records; the static block below freezes
   * this shared instance when the class initialises.
   */
  public static final TableFormat EMPTY_FORMAT = new TableFormat(0, 0);
  
  static
  {
    EMPTY_FORMAT.makeImmutable(null);
  }
  
  /**
   * Option letters of the text form. encode writes the same letters that the decoding constructor
   * reads, so changing one stops text that was already written from being read.
   */
  private static final String OPT_MIN = "M";
  private static final String OPT_MAX = "X";
  private static final String OPT_FLAGS = "F";
  private static final String OPT_VALIDATORS = "V";
  private static final String OPT_BINDINGS = "B";
  private static final String OPT_NAMING = "N";
  
  private List<FieldFormat> fields = new ArrayList<FieldFormat>();
  /**
   * Maps each name to its position in fields. rebuildIndexes keeps it in step after every insert,
   * rename or removal, and every lookup by name goes through it.
   */
  private Map<String, Integer> fieldIndexes = new LinkedHashMap<String, Integer>();
  
  private int minRecords = DEFAULT_MIN_RECORDS;
  private int maxRecords = DEFAULT_MAX_RECORDS;
  
  private boolean reorderable;
  private boolean unresizable;
  private boolean bindingsEditable;
  private boolean readonly;
  
  private List<TableValidator> tableValidators = new ArrayList<TableValidator>();
  private List<RecordValidator> recordValidators = new ArrayList<RecordValidator>();
  private List<Binding> bindings = new ArrayList<Binding>();
  private Expression namingExpression;
  
  /**
   * Once true, every method that calls checkImmutable throws IllegalStateException; only clone
   * yields a copy that can be changed.
   */
  private boolean immutable;
  /**
   * The format's ID in a format cache. encode never writes it, so it has no effect on equals.
   */
  private Integer id;
  
  public TableFormat()
  {
  }
  
  public TableFormat(boolean reorderable)
  {
    this.reorderable = reorderable;
  }
  
  public TableFormat(int minRecords, int maxRecords)
  {
    this.minRecords = minRecords;
    this.maxRecords = maxRecords;
  }
  
  public TableFormat(FieldFormat... fields)
  {
    for (FieldFormat ff : fields)
    {
      addField(ff);
    }
  }
  
  public TableFormat(int minRecords, int maxRecords, FieldFormat field)
  {
    this(minRecords, maxRecords);
    addField(field);
  }
  
  /**
   * A format with one field given by its text form, e.g. "<value><S>".
   */
  public TableFormat(int minRecords, int maxRecords, String field)
  {
    this(minRecords, maxRecords);
    addField(field);
  }
  
  public TableFormat(String format, ClassicEncodingSettings settings)
  {
    this(format, settings, true);
  }
  
  /**
   * Decodes the text form. A leading number is the ID the format had in the sender's format cache.
   */
  public TableFormat(String format, ClassicEncodingSettings settings, boolean validate)
  {
    // A null text yields an empty format with the default options.
    if (format == null)
    {
      return;
    }
    String text = format;
    int i = 0;
    // Leading digits are the cache ID. For example, "12<<name><S>>" sets id to 12 and decodes
    // "<<name><S>>"; with no leading digit, id stays null.
    while (i < text.length() && Character.isDigit(text.charAt(i)))
    {
      i++;
    }
    if (i > 0)
    {
      id = Integer.valueOf(text.substring(0, i));
      text = text.substring(i);
    }
    for (EncodingHelper.Element el : EncodingHelper.parse(text))
    {
      String key = el.getName();
      String value = el.getValue();
      // An element with no name is a field; named elements are options, and any option name not
      // listed below is skipped.
      if (key == null)
      {
        FieldFormat ff = FieldFormat.create(value, settings);
        // With validate off, a repeated field name keeps its first occurrence; with it on,
        // addField throws for the repeat.
        if (validate || !hasField(ff.getName()))
        {
          addField(ff);
        }
      }
      else if (OPT_MIN.equals(key))
      {
        // Integer.parseInt throws NumberFormatException for a non-numeric limit, and that ends the
        // decoding.
        minRecords = Integer.parseInt(value.trim());
      }
      else if (OPT_MAX.equals(key))
      {
        maxRecords = Integer.parseInt(value.trim());
      }
      else if (OPT_FLAGS.equals(key))
      {
        // Each flag is set by its letter appearing anywhere in the value, so "OR" and "RO" decode
        // alike; flags absent from the text stay false.
        reorderable = value.indexOf('R') != -1;
        unresizable = value.indexOf('U') != -1;
        bindingsEditable = value.indexOf('B') != -1;
        readonly = value.indexOf('O') != -1;
      }
      else if (OPT_VALIDATORS.equals(key))
      {
        decodeValidators(value);
      }
      else if (OPT_BINDINGS.equals(key))
      {
        for (EncodingHelper.Element b : EncodingHelper.parse(value))
        {
          bindings.add(new Binding(EncodingHelper.unescape(b.getName()), EncodingHelper.unescape(b.getValue())));
        }
      }
      else if (OPT_NAMING.equals(key))
      {
        namingExpression = new Expression(EncodingHelper.unescape(value));
      }
    }
  }
  
  private void decodeValidators(String text)
  {
    for (EncodingHelper.Element el : EncodingHelper.parse(text))
    {
      // The validator type is the element's name when it has one, otherwise its value; types other
      // than the two known ones are ignored.
      String type = el.getName() != null ? el.getName() : el.getValue();
      if (type.equals(String.valueOf(TableKeyFieldsValidator.TYPE)))
      {
        tableValidators.add(new TableKeyFieldsValidator());
      }
      else if (type.equals(String.valueOf(TableExpressionValidator.TYPE)))
      {
        tableValidators.add(new TableExpressionValidator(EncodingHelper.unescape(el.getValue())));
      }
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
  
  public String encode(ClassicEncodingSettings settings)
  {
    StringBuilder sb = new StringBuilder();
    for (FieldFormat ff : fields)
    {
      sb.append('<').append(ff.encode(settings)).append('>');
    }
    // Default limits are left out, so a format with only fields encodes as just its field
    // elements, and decoding falls back to the same defaults.
    if (minRecords != DEFAULT_MIN_RECORDS)
    {
      sb.append(EncodingHelper.element(OPT_MIN, String.valueOf(minRecords)));
    }
    if (maxRecords != DEFAULT_MAX_RECORDS)
    {
      sb.append(EncodingHelper.element(OPT_MAX, String.valueOf(maxRecords)));
    }
    // Flags are always written in R, U, B, O order, so equal flag sets give equal text for equals
    // to compare.
    String flags = (reorderable ? "R" : "") + (unresizable ? "U" : "") + (bindingsEditable ? "B" : "") + (readonly ? "O" : "");
    if (flags.length() > 0)
    {
      sb.append(EncodingHelper.element(OPT_FLAGS, flags));
    }
    if (tableValidators.size() > 0)
    {
      StringBuilder vs = new StringBuilder();
      for (TableValidator tv : tableValidators)
      {
        String value = tv.encode();
        // A validator whose encode returns null is written with a null value; any other is escaped
        // so its text survives nesting inside the V element.
        vs.append(EncodingHelper.element(String.valueOf(tv.getType()), value != null ? EncodingHelper.escape(value) : null));
      }
      sb.append(EncodingHelper.element(OPT_VALIDATORS, vs.toString()));
    }
    if (bindings.size() > 0)
    {
      StringBuilder bs = new StringBuilder();
      for (Binding b : bindings)
      {
        String target = EncodingHelper.escape(b.getTarget().getImage());
        // Each binding becomes <target=expression> with both parts escaped, which the B option's
        // decoding reads back as a name and a value.
        bs.append('<').append(target).append('=').append(EncodingHelper.escape(b.getExpression().getText())).append('>');
      }
      sb.append(EncodingHelper.element(OPT_BINDINGS, bs.toString()));
    }
    if (namingExpression != null)
    {
      sb.append(EncodingHelper.element(OPT_NAMING, EncodingHelper.escape(namingExpression.getText())));
    }
    return sb.toString();
  }
  
  // Fields
  
  public TableFormat addField(FieldFormat ff)
  {
    return addField(ff, fields.size());
  }
  
  /**
   * Inserting shifts the later fields up, so the whole index map is rebuilt rather than only the
   * new name being added; an index outside 0..count makes the list throw.
   */
  public TableFormat addField(FieldFormat ff, int index)
  {
    checkImmutable();
    if (ff == null)
    {
      throw new IllegalArgumentException("Field format is null");
    }
    // Duplicate names are rejected before the insertion, so a failed call leaves the format
    // unchanged.
    if (fieldIndexes.containsKey(ff.getName()))
    {
      throw new IllegalArgumentException("Field '" + ff.getName() + "' already exists in format");
    }
    fields.add(index, ff);
    rebuildIndexes();
    return this;
  }
  
  public TableFormat addField(String encodedField)
  {
    return addField(FieldFormat.create(encodedField));
  }
  
  public TableFormat addField(char type, String name)
  {
    return addField(FieldFormat.create(name, type));
  }
  
  public TableFormat addField(char type, String name, String description)
  {
    return addField(FieldFormat.create(name, type, description));
  }
  
  public TableFormat addField(char type, String name, String description, Object defaultValue)
  {
    return addField(FieldFormat.create(name, type, description, defaultValue));
  }
  
  public TableFormat addField(char type, String name, String description, Object defaultValue, String group)
  {
    return addField(FieldFormat.create(name, type, description, defaultValue, false, group));
  }
  
  public TableFormat addField(char type, String name, String description, Object defaultValue, boolean nullable)
  {
    return addField(FieldFormat.create(name, type, description, defaultValue, nullable));
  }
  
  public TableFormat addField(char type, String name, String description, Object defaultValue, boolean nullable, String group)
  {
    return addField(FieldFormat.create(name, type, description, defaultValue, nullable, group));
  }
  
  public TableFormat addFields(FieldFormat... fieldFormats)
  {
    for (FieldFormat ff : fieldFormats)
    {
      addField(ff);
    }
    return this;
  }
  
  public TableFormat addFields(List<FieldFormat> fieldFormats)
  {
    for (FieldFormat ff : fieldFormats)
    {
      addField(ff);
    }
    return this;
  }
  
  public void renameField(String oldName, String newName)
  {
    checkImmutable();
    FieldFormat ff = getField(oldName);
    if (ff == null)
    {
      throw new IllegalArgumentException("Field '" + oldName + "' not found");
    }
    if (hasField(newName))
    {
      throw new IllegalArgumentException("Field '" + newName + "' already exists in format");
    }
    // The FieldFormat object itself is renamed, so anyone holding it sees the new name; the map
    // key stays stale until the rebuild below.
    ff.setName(newName);
    rebuildIndexes();
  }
  
  public void removeField(String name)
  {
    checkImmutable();
    // An unknown name does nothing. intValue selects List.remove(int), which removes by position;
    // passing the Integer would call remove(Object) and remove nothing.
    Integer index = fieldIndexes.get(name);
    if (index != null)
    {
      fields.remove(index.intValue());
      rebuildIndexes();
    }
  }
  
  private void rebuildIndexes()
  {
    fieldIndexes.clear();
    for (int i = 0; i < fields.size(); i++)
    {
      fieldIndexes.put(fields.get(i).getName(), i);
    }
  }
  
  public FieldFormat getField(String name)
  {
    Integer index = fieldIndexes.get(name);
    return index != null ? fields.get(index) : null;
  }
  
  public FieldFormat getField(int index)
  {
    return fields.get(index);
  }
  
  public int getFieldIndex(String name)
  {
    Integer index = fieldIndexes.get(name);
    return index != null ? index : -1;
  }
  
  public String getFieldName(int index)
  {
    return fields.get(index).getName();
  }
  
  public boolean hasField(String name)
  {
    return fieldIndexes.containsKey(name);
  }
  
  /**
   * Whether any field is of the given type.
   */
  public boolean hasFields(char type)
  {
    for (FieldFormat ff : fields)
    {
      if (ff.getType() == type)
      {
        return true;
      }
    }
    return false;
  }
  
  public int getFieldCount()
  {
    return fields.size();
  }
  
  /**
   * Callers get a read-only view over the live list, so later field changes show through it;
   * iterator uses the same view, so its remove throws.
   */
  public List<FieldFormat> getFields()
  {
    return Collections.unmodifiableList(fields);
  }
  
  public Iterator<FieldFormat> iterator()
  {
    return getFields().iterator();
  }
  
  public boolean isEmpty()
  {
    return fields.isEmpty();
  }
  
  /**
   * Names of the key fields in field order, in a new list on each call.
   */
  public List<String> getKeyFields()
  {
    List<String> keys = new ArrayList<String>();
    for (FieldFormat ff : fields)
    {
      if (ff.isKeyField())
      {
        keys.add(ff.getName());
      }
    }
    return keys;
  }
  
  // Records
  
  public int getMinRecords()
  {
    return minRecords;
  }
  
  public TableFormat setMinRecords(int minRecords)
  {
    checkImmutable();
    this.minRecords = minRecords;
    return this;
  }
  
  public int getMaxRecords()
  {
    return maxRecords;
  }
  
  public TableFormat setMaxRecords(int maxRecords)
  {
    checkImmutable();
    this.maxRecords = maxRecords;
    return this;
  }
  
  public TableFormat resetAllowedRecords()
  {
    checkImmutable();
    minRecords = DEFAULT_MIN_RECORDS;
    maxRecords = DEFAULT_MAX_RECORDS;
    return this;
  }
  
  /**
   * Only exactly one allowed record counts: min 1 with max 1 qualifies, while min 0 with max 1
   * does not.
   */
  public boolean isSingleRecord()
  {
    return minRecords == 1 && maxRecords == 1;
  }
  
  public boolean isSingleField()
  {
    return fields.size() == 1;
  }
  
  // Options
  
  public boolean isReorderable()
  {
    return reorderable;
  }
  
  public TableFormat setReorderable(boolean reorderable)
  {
    checkImmutable();
    this.reorderable = reorderable;
    return this;
  }
  
  public boolean isUnresizable()
  {
    return unresizable;
  }
  
  public TableFormat setUnresizable(boolean unresizable)
  {
    checkImmutable();
    this.unresizable = unresizable;
    return this;
  }
  
  public boolean isBindingsEditable()
  {
    return bindingsEditable;
  }
  
  public TableFormat setBindingsEditable(boolean bindingsEditable)
  {
    checkImmutable();
    this.bindingsEditable = bindingsEditable;
    return this;
  }
  
  /**
   * True when every field is read-only (and there is at least one).
   */
  public boolean isReadonly()
  {
    // The format-wide flag wins outright. Otherwise a format with no fields is not read-only,
    // because the loop below would return true for it.
    if (readonly)
    {
      return true;
    }
    if (fields.isEmpty())
    {
      return false;
    }
    for (FieldFormat ff : fields)
    {
      if (!ff.isReadonly())
      {
        return false;
      }
    }
    return true;
  }
  
  public TableFormat setReadonly(boolean readonly)
  {
    checkImmutable();
    this.readonly = readonly;
    return this;
  }
  
  /**
   * Returns the list itself, not a copy, so changes made through it show in this format and in its
   * encoding.
   */
  public List<TableValidator> getTableValidators()
  {
    return tableValidators;
  }
  
  public TableFormat addTableValidator(TableValidator validator)
  {
    checkImmutable();
    tableValidators.add(validator);
    return this;
  }
  
  public List<RecordValidator> getRecordValidators()
  {
    return recordValidators;
  }
  
  public TableFormat addRecordValidator(RecordValidator validator)
  {
    checkImmutable();
    recordValidators.add(validator);
    return this;
  }
  
  public List<Binding> getBindings()
  {
    return bindings;
  }
  
  public TableFormat setBindings(List<Binding> bindings)
  {
    checkImmutable();
    // The given list is copied, so later changes to the caller's list do not reach this format;
    // null yields an empty list.
    this.bindings = bindings != null ? new ArrayList<Binding>(bindings) : new ArrayList<Binding>();
    return this;
  }
  
  public TableFormat addBinding(Binding binding)
  {
    checkImmutable();
    bindings.add(binding);
    return this;
  }
  
  /**
   * Binds a target, e.g. "field#hidden", to an expression.
   */
  public TableFormat addBinding(String target, String expression)
  {
    return addBinding(new Binding(target, expression));
  }
  
  public TableFormat addBinding(Reference target, Expression expression)
  {
    return addBinding(new Binding(target, expression));
  }
  
  public void removeBinding(Binding binding)
  {
    checkImmutable();
    bindings.remove(binding);
  }
  
  /**
   * Whether replication copies anything of tables of this format: some field is not marked as not
   * replicated (F=C).
   */
  public boolean isReplicated()
  {
    // True as soon as one field is replicated; a format with no fields gives false.
    for (FieldFormat ff : fields)
    {
      if (!ff.isNotReplicated())
      {
        return true;
      }
    }
    return false;
  }
  
  public Expression getNamingExpression()
  {
    return namingExpression;
  }
  
  public TableFormat setNamingExpression(Expression namingExpression)
  {
    checkImmutable();
    this.namingExpression = namingExpression;
    return this;
  }
  
  public TableFormat setNamingExpression(String namingExpression)
  {
    return setNamingExpression(namingExpression != null ? new Expression(namingExpression) : null);
  }
  
  // Comparison
  
  /**
   * Null when a table of the other format can stand where this one is expected: every field here is
   * present there with a compatible format. Otherwise the reason.
   */
  public String extendMessage(TableFormat other)
  {
    if (other == null)
    {
      return "No format";
    }
    if (other == this)
    {
      return null;
    }
    // Only this format's fields are checked, so the other format may have extra ones: {a} against
    // {a,b} passes, while {a,b} against {a} reports that 'b' is not found. The first mismatch in
    // field order is returned.
    for (FieldFormat ff : fields)
    {
      FieldFormat otherField = other.getField(ff.getName());
      if (otherField == null)
      {
        return "Field '" + ff.getName() + "' not found";
      }
      String msg = ff.extendMessage(otherField);
      if (msg != null)
      {
        return msg;
      }
    }
    return null;
  }
  
  public boolean extend(TableFormat other)
  {
    return extendMessage(other) == null;
  }
  
  // Immutability and identity
  
  public boolean isImmutable()
  {
    return immutable;
  }
  
  /**
   * Freezes the format and its fields; id is the format's ID in a format cache, if any.
   */
  public void makeImmutable(Integer id)
  {
    // The fields are frozen too. A null id keeps any ID already set, such as one decoded from the
    // text.
    immutable = true;
    if (id != null)
    {
      this.id = id;
    }
    for (FieldFormat ff : fields)
    {
      ff.makeImmutable();
    }
  }
  
  public Integer getId()
  {
    return id;
  }
  
  /**
   * This setter does not call checkImmutable, so an ID can be set on a frozen format.
   */
  public void setId(Integer id)
  {
    this.id = id;
  }
  
  private void checkImmutable()
  {
    if (immutable)
    {
      throw new IllegalStateException("Immutable format cannot be changed");
    }
  }
  
  @Override
  public TableFormat clone()
  {
    try
    {
      // Object.clone copies references, so each mutable member is replaced next; without that, the
      // copy would share its lists with this format.
      TableFormat cl = (TableFormat) super.clone();
      // The copy can be changed and has no cache ID, whatever the source had.
      cl.immutable = false;
      cl.id = null;
      cl.fields = new ArrayList<FieldFormat>();
      for (FieldFormat ff : fields)
      {
        // Field formats are cloned one by one, so changing or renaming a field in the copy leaves
        // this format's fields alone; validators and bindings get new lists but share their
        // elements.
        cl.fields.add(ff.clone());
      }
      // The index map can be copied as it is, because the cloned fields keep the same names and
      // positions.
      cl.fieldIndexes = new LinkedHashMap<String, Integer>(fieldIndexes);
      cl.tableValidators = new ArrayList<TableValidator>(tableValidators);
      cl.recordValidators = new ArrayList<RecordValidator>(recordValidators);
      cl.bindings = new ArrayList<Binding>(bindings);
      return cl;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof TableFormat))
    {
      return false;
    }
    // Two formats are equal when they encode to the same text. The ID, immutability and record
    // validators are not encoded, so they do not count.
    return encode().equals(((TableFormat) obj).encode());
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the same encoded text that equals compares, so equal formats hash equal; the format
    // is encoded again on every call.
    return encode().hashCode();
  }
  
  @Override
  public String toString()
  {
    return encode();
  }
}
