/*
 * Holds one pending write of a single field from a data record to a WMI object. apply asks the WMI
 * proxy for the object matching the record and sets that object's property from the field.
 * Equality and hashing depend on the record and the field name only, so the same field of the same
 * record counts as one change.
 */
package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import org.jinterop.dcom.common.JIException;

/**
 * A changed field of a record: applying it writes the field's value to the property of the same
 * name of the WMI object that the record's "path" names.
 */
public class RecordFieldChange implements Change
{
  private final DataRecord record;
  private final FieldFormat field;
  
  public RecordFieldChange(DataRecord record, FieldFormat field)
  {
    this.record = record;
    this.field = field;
  }
  
  public void apply(WmiProxy aWmiProxy) throws DeviceException, WmiException, JIException
  {
    // The value is read from the record when the change is applied, not when it is created, so
    // edits made to the record in between are the ones written.
    aWmiProxy.acquireObjectFor(record).setPropertyValue(record.getValue(field.getName()), field);
  }
  
  public DataRecord getRecord()
  {
    return record;
  }
  
  public FieldFormat getField()
  {
    return field;
  }
  
  /**
   * Changes are equal when they are of equal records and fields of the same name.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof RecordFieldChange))
    {
      return false;
    }
    RecordFieldChange other = (RecordFieldChange) obj;
    // Two changes with null fields are equal when their records are equal. A change with a null
    // field never equals one whose field has a name.
    return Util.equals(record, other.record) && Util.equals(field != null ? field.getName() : null, other.field != null ? other.field.getName() : null);
  }
  
  @Override
  public int hashCode()
  {
    // Only the field name is hashed, which agrees with equals. Changes to the same field of
    // different records share a hash code.
    return field != null && field.getName() != null ? field.getName().hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return field + " = " + (record != null && field != null ? record.getValue(field.getName()) : null);
  }
}
