// Stand-in for a commercial grid component suite: a scroll pane made for a table of the given model.
package com.jidesoft.grid;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class TableScrollPane extends JScrollPane
{
  private final TableModel tableModel;

  public TableScrollPane(TableModel tableModel)
  {
    super(new JTable(tableModel));
    this.tableModel = tableModel;
  }

  public TableModel getTableModel()
  {
    return tableModel;
  }
}
