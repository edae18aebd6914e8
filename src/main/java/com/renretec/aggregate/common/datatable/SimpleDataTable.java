/*
 * A concrete in-memory table whose constructors each pass their arguments straight to the matching
 * DataTable constructor. It adds only a clone typed as this class.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

/**
 * The plain in-memory table.
 */
public class SimpleDataTable extends DataTable
{
  public SimpleDataTable()
  {
    super();
  }
  
  public SimpleDataTable(TableFormat format)
  {
    super(format);
  }
  
  public SimpleDataTable(TableFormat format, boolean createEmptyRecords)
  {
    super(format, createEmptyRecords);
  }
  
  public SimpleDataTable(TableFormat format, int emptyRecords)
  {
    super(format, emptyRecords);
  }
  
  public SimpleDataTable(TableFormat format, Object... firstRecordData)
  {
    super(format, firstRecordData);
  }
  
  public SimpleDataTable(DataRecord record)
  {
    super(record);
  }
  
  public SimpleDataTable(String data)
  {
    super(data);
  }
  
  /**
   * Decodes data text using the given format and settings. It is the only constructor that passes
   * a checked exception on to callers.
   */
  public SimpleDataTable(TableFormat format, String data, ClassicEncodingSettings settings) throws DataTableException
  {
    super(format, data, settings);
  }
  
  @Override
  public SimpleDataTable clone()
  {
    // The cast narrows the inherited clone's return type so callers need no cast; it would throw
    // ClassCastException if that clone returned another class.
    return (SimpleDataTable) super.clone();
  }
}
