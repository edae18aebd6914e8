/*
 * Converts a table to a storable form and back. The constructor writes the format and the records
 * as two separate UTF-8 byte arrays, and toDataTable rebuilds the table from them with the same
 * encoding settings. The records are encoded without their format, so data can only be read
 * together with format.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

import java.nio.charset.StandardCharsets;

/**
 * A table stored under a key (context and property): its format and records as encoded text.
 */
public class PersistentDataTable
{
  private EntityReference key;
  private byte[] format;
  private byte[] data;
  
  public PersistentDataTable()
  {
  }
  
  public PersistentDataTable(EntityReference key, DataTable value)
  {
    this.key = key;
    // A null table leaves both arrays null, and toDataTable then returns null.
    if (value != null)
    {
      format = value.getFormat().encode(false).getBytes(StandardCharsets.UTF_8);
      ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
      settings.setEncodeFormat(false);
      data = value.encode(settings).getBytes(StandardCharsets.UTF_8);
    }
  }
  
  public DataTable toDataTable()
  {
    if (format == null)
    {
      return null;
    }
    TableFormat tf = new TableFormat(new String(format, StandardCharsets.UTF_8), new ClassicEncodingSettings(false));
    try
    {
      // Without data, the table is built from the format alone. Decoding errors become an
      // unchecked IllegalStateException that keeps the message and cause.
      return data != null ? new DataTable(tf, new String(data, StandardCharsets.UTF_8), new ClassicEncodingSettings(false)) : new DataTable(tf, true);
    }
    catch (com.renretec.aggregate.common.datatable.DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public EntityReference getKey()
  {
    return key;
  }
  
  public void setKey(EntityReference key)
  {
    this.key = key;
  }
  
  public byte[] getFormat()
  {
    return format;
  }
  
  public void setFormat(byte[] format)
  {
    this.format = format;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
}
