// Stand-in for a commercial grid component suite: a table filter that knows the cell it is testing.
package com.jidesoft.grid;

public abstract class AbstractTableFilter implements TableFilter
{
  private int rowIndex = -1;
  private int columnIndex = -1;

  public int getRowIndex()
  {
    return rowIndex;
  }

  public void setRowIndex(int rowIndex)
  {
    this.rowIndex = rowIndex;
  }

  public int getColumnIndex()
  {
    return columnIndex;
  }

  public void setColumnIndex(int columnIndex)
  {
    this.columnIndex = columnIndex;
  }
}
