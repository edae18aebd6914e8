/*
 * Base for beans whose properties mirror the fields of a table format. The constructors fix the
 * format and, when given a record, fill the properties from it through setData. toDataRecord and
 * toDataTable go the other way through DataTableConversion. Conversion errors come out as
 * unchecked exceptions: IllegalArgumentException when reading a record in, IllegalStateException
 * when writing one out.
 */
package com.renretec.aggregate.common.datatable;

/**
 * A bean with a table format: its properties are the fields of the format, so it converts to a
 * one-record table and is built back from a record.
 */
public abstract class AggreGateBean implements java.io.Serializable
{
  private final TableFormat format;
  
  /**
   * Properties start at the defaults of the format.
   */
  public AggreGateBean(TableFormat format)
  {
    this(format, new DataRecord(format));
  }
  
  public AggreGateBean(DataRecord data)
  {
    this(data.getFormat(), data);
  }
  
  public AggreGateBean(TableFormat format, DataRecord data)
  {
    this.format = format;
    // A null record leaves every property as the subclass initialised it. The one-argument record
    // constructor uses the record's own format as the bean's format.
    if (data != null)
    {
      setData(data);
    }
  }
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  /**
   * Sets the properties from a record of the bean's format; fields missing there are skipped and
   * values that don't fit a property are logged.
   */
  public void setData(DataRecord data)
  {
    try
    {
      DataTableConversion.populateBeanFromRecord(this, data, format, true, true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }
  
  /**
   * A property the field refuses (a new bean's empty name) keeps the field default.
   */
  public DataRecord toDataRecord()
  {
    try
    {
      return DataTableConversion.beanToRecord(this, format, true, true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public DataTable toDataTable()
  {
    return toDataRecord().wrap();
  }
}
