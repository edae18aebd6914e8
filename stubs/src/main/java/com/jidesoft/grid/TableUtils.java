// Stand-in for a commercial grid component suite: column sizing helpers.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils
{
  private static final int MAX_ROWS_MEASURED = 1000;
  private static final int MARGIN = 6;

  /**
   * Sizes every column to the wider of its header and its cells.
   */
  public static void autoResizeAllColumns(JTable table)
  {
    if (table == null)
    {
      return;
    }
    for (int i = 0; i < table.getColumnCount(); i++)
    {
      autoResizeColumn(table, i);
    }
  }

  public static int autoResizeColumn(JTable table, int column)
  {
    if (column < 0 || column >= table.getColumnCount())
    {
      return -1;
    }
    TableColumn tc = table.getColumnModel().getColumn(column);
    int width = 0;
    JTableHeader header = table.getTableHeader();
    if (header != null)
    {
      TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : header.getDefaultRenderer();
      if (hr != null)
      {
        Component c = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
        width = c.getPreferredSize().width;
      }
    }
    int rows = Math.min(table.getRowCount(), MAX_ROWS_MEASURED);
    for (int row = 0; row < rows; row++)
    {
      try
      {
        Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
        width = Math.max(width, c.getPreferredSize().width);
      }
      catch (RuntimeException ex)
      {
        // a cell that cannot be rendered does not count
      }
    }
    width += MARGIN + table.getIntercellSpacing().width;
    width = Math.max(tc.getMinWidth(), Math.min(width, tc.getMaxWidth()));
    tc.setPreferredWidth(width);
    tc.setWidth(width);
    return width;
  }
}
