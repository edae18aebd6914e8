/*
 * A plain mutable holder: the constructor fills all four options at once, and each getter returns
 * the field exactly as stored, so later setter calls are seen by whoever reads the settings.
 */
package com.renretec.aggregate.common.datatable.encoding;

import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Collection;

/**
 * Options of the XML form of tables: whether the format is written, a format to write the records
 * in instead of the table's own, whether hidden fields are written, and which fields only.
 */
public class XMLEncodingSettings
{
  private boolean encodeFormat;
  /**
   * May be null; nothing here checks it against the table it will later be used with.
   */
  private TableFormat format;
  private boolean allFields;
  /**
   * Kept by reference with no copy, so changes to the caller's collection show through
   * getFieldsToEncode.
   */
  private Collection<String> fieldsToEncode;
  
  public XMLEncodingSettings(boolean encodeFormat, TableFormat format, boolean allFields, Collection<String> fieldsToEncode)
  {
    this.encodeFormat = encodeFormat;
    this.format = format;
    this.allFields = allFields;
    this.fieldsToEncode = fieldsToEncode;
  }
  
  public boolean isEncodeFormat()
  {
    return encodeFormat;
  }
  
  public void setEncodeFormat(boolean encodeFormat)
  {
    this.encodeFormat = encodeFormat;
  }
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  public void setFormat(TableFormat format)
  {
    this.format = format;
  }
  
  public boolean isAllFields()
  {
    return allFields;
  }
  
  public void setAllFields(boolean allFields)
  {
    this.allFields = allFields;
  }
  
  public Collection<String> getFieldsToEncode()
  {
    return fieldsToEncode;
  }
  
  public void setFieldsToEncode(Collection<String> fieldsToEncode)
  {
    this.fieldsToEncode = fieldsToEncode;
  }
}
