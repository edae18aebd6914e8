/*
 * Base for converters that store an object as a table field. addFieldFormatTo builds the nested
 * format through the inherited createTableFormat, setFieldInFrom converts the object into a table
 * of that format, and instantiateFrom reads it back. The owner-class set passed down while formats
 * are built lets nested converters spot a type that contains itself.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

/**
 * An object stored as a nested one-record table in a field named after it; subclasses say how its
 * parts map to the nested fields.
 */
public abstract class JavaClassFieldConverter extends CompoundTableConverter implements AggreGateFieldConverter
{
  /**
   * Typed as the interface, but read through getParameters, which casts to FullParameters; any
   * other implementation fails with ClassCastException on first use.
   */
  private final ConverterParameters parameters;
  
  public JavaClassFieldConverter(ConverterParameters parameters)
  {
    this.parameters = parameters;
  }
  
  protected FullParameters getParameters()
  {
    return (FullParameters) parameters;
  }
  
  @Override
  protected Class getType()
  {
    return getParameters().getType();
  }
  
  public String getName()
  {
    return getParameters().getName();
  }
  
  public Object getValue()
  {
    return getParameters().getValue();
  }
  
  public Class getValueClass()
  {
    // The runtime class wins: a property declared Object that holds an Integer yields Integer.
    // With a null value the declared type is used.
    return getValue() != null ? getValue().getClass() : getType();
  }
  
  public boolean getIncludeReadOnlyProperties()
  {
    return getParameters().isIncludeReadOnlyProperties();
  }
  
  public Class getStopClass()
  {
    return getParameters().getStopType() != null ? getParameters().getStopType() : Object.class;
  }
  
  /**
   * A table field whose default holds the current value; a type already being converted higher up
   * (a cycle) gets an empty nullable table field instead.
   */
  public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    FieldFormat ff = FieldFormat.create(getName(), FieldFormat.DATATABLE_FIELD);
    // The check uses the declared type, so a class nested inside itself stops after one level
    // instead of recursing without end.
    if (ownerClasses.contains(getType()))
    {
      ff.setNullable(true);
      ff.setDefault(null);
    }
    else
    {
      TableFormat nested = createTableFormat(ownerClasses);
      ff.setDefault(convertToDataTable(getValue(), nested));
    }
    // When a field of that name already exists, the existing one stays in the format, though this
    // new format is still returned.
    if (!resultTableFormat.hasField(ff.getName()))
    {
      resultTableFormat.addField(ff);
    }
    return ff;
  }
  
  /**
   * Reads the nested table of the field named after this converter; a record without that field
   * is taken as the nested record itself.
   */
  @Override
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    if (source == null)
    {
      return null;
    }
    // A field of that name that is not of table type leaves the source itself to be read as the
    // nested record.
    if (source.hasField(getName()) && source.getFormat(getName()).getType() == FieldFormat.DATATABLE_FIELD)
    {
      DataTable nested = source.getDataTable(getName());
      // A null or empty nested table yields null rather than an object with default properties.
      if (nested == null || nested.getRecordCount() == 0)
      {
        return null;
      }
      return super.instantiateFrom(nested.rec());
    }
    return super.instantiateFrom(source);
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    if (!resultRecord.hasField(getName()))
    {
      return;
    }
    if (object == null)
    {
      // A non-nullable field keeps its previous value when the object is null.
      if (resultRecord.getFormat(getName()).isNullable())
      {
        resultRecord.setValue(getName(), null);
      }
      return;
    }
    Object def = resultRecord.getFormat(getName()).getDefaultValue();
    // The default's format is reused when it has fields, so the written table matches the one the
    // format advertises. A cycle field, whose default is null, gets a format built with an empty
    // owner set.
    TableFormat nested = def instanceof DataTable && ((DataTable) def).getFormat().getFieldCount() > 0 ? ((DataTable) def).getFormat() : createTableFormat(new LinkedHashSet<Class>());
    resultRecord.setValue(getName(), convertToDataTable(object, nested));
  }
}
