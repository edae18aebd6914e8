package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataTableEditorModel;

public class WebDataTableEditorModel extends DataTableEditorModel
{

/**
 * Returns -1 when the field is unknown or hidden; record is ignored.
 */
public int convertDataTableToModelColumn(int record, String field)
{
  int column = getDataTable().getFormat().getFieldIndex(field);
  
  if (column == -1)
    return -1;
  
  return getVisibleFieldMapping().indexOf(column);
}

/**
 * Rows map one-to-one; field is ignored.
 */
public int convertDataTableToModelRow(int record, String field)
{
  return record;
}

/**
 * The reverse of the two above: a model row is a record and a model column a visible field,
 * whichever way the editor shows them.
 */
public int convertModelToDataTableRecord(int row, int column)
{
  return row;
}

public int convertModelToDataTableField(int row, int column)
{
  return column >= 0 && column < getVisibleFieldMapping().size() ? getVisibleFieldMapping().get(column) : -1;
}

}
