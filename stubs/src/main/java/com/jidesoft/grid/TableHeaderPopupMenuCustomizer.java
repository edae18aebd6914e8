// Stand-in for a commercial grid component suite: adds items to the popup menu of a table header.
package com.jidesoft.grid;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

public interface TableHeaderPopupMenuCustomizer
{
  /**
   * The clicked column is a view column, -1 when the click missed the columns.
   */
  void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn);
}
