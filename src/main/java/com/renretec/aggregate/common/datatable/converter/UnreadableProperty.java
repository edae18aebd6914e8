/*
 * Takes part in the converter protocol without touching data: formats are built but never
 * attached, records are never read, and writes are ignored. A property it stands for therefore
 * leaves no trace in tables.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

/**
 * A bean property that is left out of the table: adds no field, reads and writes nothing.
 */
public class UnreadableProperty implements AggreGateFieldConverter
{
  private final String name;
  
  public UnreadableProperty(String name)
  {
    this.name = name;
  }
  
  /**
   * A detached field format, not added to the table format.
   */
  public FieldFormat addFieldFormatTo(TableFormat rsultTableFormat, LinkedHashSet<Class> ownerClasses)
  {
    return FieldFormat.create(name, FieldFormat.STRING_FIELD);
  }
  
  public Object instantiateFrom(DataRecord source)
  {
    // Always null, whatever the record holds.
    return null;
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object)
  {
  }
}
