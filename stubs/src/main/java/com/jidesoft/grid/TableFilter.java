// Stand-in for a commercial grid component suite: decides whether a cell value hides its row.
package com.jidesoft.grid;

public interface TableFilter
{
  /**
   * True when the value is filtered out.
   */
  boolean isValueFiltered(Object value);

  /**
   * Row and column of the wrapped model whose value is being tested, set before each test.
   */
  void setRowIndex(int rowIndex);

  void setColumnIndex(int columnIndex);
}
