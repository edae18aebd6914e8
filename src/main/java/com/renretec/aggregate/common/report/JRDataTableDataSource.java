/*
 * Feeds a DataTable to JasperReports as a rewindable row source. next steps a cursor through the
 * records, getFieldValue reads the named field of the current record, and moveFirst rewinds. The
 * cursor starts before the first record, so next must be called before any field is read. With
 * valuesAsText set, each value passes through toText before the report sees it.
 */
package com.renretec.aggregate.common.report;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * The records of a data table as the rows of a report; a report field is the table field of the
 * same name.
 */
public class JRDataTableDataSource implements JRRewindableDataSource
{
  private final DataTable table;
  private final boolean valuesAsText;
  /**
   * Cursor over the records; -1 means before the first one.
   */
  private int index = -1;
  
  /**
   * @param valuesAsText true to give every value as the text shown for it (the description of a
   *          selection value, the text form of others), as the designs of DesignBuilder expect
   */
  public JRDataTableDataSource(DataTable table, boolean valuesAsText)
  {
    this.table = table;
    this.valuesAsText = valuesAsText;
  }
  
  @Override
  public boolean next() throws JRException
  {
    // With 3 records, next returns true three times and then false, and the cursor stays on the
    // last record.
    if (index + 1 >= table.getRecordCount())
    {
      return false;
    }
    index++;
    return true;
  }
  
  @Override
  public Object getFieldValue(JRField field) throws JRException
  {
    DataRecord rec = table.getRecord(index);
    
    if (!rec.getFormat().hasField(field.getName()))
    {
      throw new JRException("Unknown field: " + field.getName());
    }
    
    Object value = rec.getValue(field.getName());
    
    if (!valuesAsText)
    {
      return value;
    }
    
    return toText(rec.getFormat().getField(field.getName()), value);
  }
  
  static String toText(FieldFormat ff, Object value)
  {
    if (value == null)
    {
      return null;
    }
    
    // A selection description wins over the nested-table and plain text forms, e.g. value 1 with
    // selection values {1 = "On"} gives "On".
    Map<Object, String> selectionValues = ff.getSelectionValues();
    if (selectionValues != null && selectionValues.containsKey(value))
    {
      return selectionValues.get(value);
    }
    
    if (value instanceof DataTable)
    {
      return ((DataTable) value).dataAsString();
    }
    
    return ff.valueToString(value);
  }
  
  @Override
  public void moveFirst() throws JRException
  {
    index = -1;
  }
}
