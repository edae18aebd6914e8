/*
 * Mouse listener for a table header, working with the AdjustableRowSorter passed to it. A press
 * within a few pixels of a column border turns sorting off until the release. A double click there
 * measures the header and up to 500 rows and sets the column to the widest. All measuring goes
 * through the table's own renderers, so the width matches what is drawn.
 */
package com.renretec.aggregate.client.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Header listener: a double click on a column's right border fits the column to its content. A
 * press on a border suspends sorting, so that resizing a column does not sort by it.
 */
public class WidthAdjuster extends MouseAdapter
{
  /**
   * How many pixels from the edge of a header cell still count as that cell's border.
   */
  private static final int BORDER_ZONE = 3;
  private static final int MARGIN = 8;
  /**
   * Caps the number of rows measured, so fitting a very large table stays quick. Rows beyond the
   * cap do not affect the width.
   */
  private static final int MAX_ROWS = 500;
  
  private final JTable table;
  private final AdjustableRowSorter sorter;
  
  public WidthAdjuster(JTable table, AdjustableRowSorter sorter)
  {
    this.table = table;
    this.sorter = sorter;
  }
  
  @Override
  public void mousePressed(MouseEvent e)
  {
    // Only a press on a border turns sorting off; a press anywhere else leaves a header click free
    // to sort.
    if (sorter != null && getResizingColumn(e.getPoint()) != -1)
    {
      sorter.setSortingAllowed(false);
    }
  }
  
  @Override
  public void mouseReleased(MouseEvent e)
  {
    // Sorting is turned back on after every release, whether or not the press turned it off.
    if (sorter != null)
    {
      sorter.setSortingAllowed(true);
    }
  }
  
  @Override
  public void mouseClicked(MouseEvent e)
  {
    // Single clicks are left to the header and the sorter.
    if (e.getClickCount() != 2)
    {
      return;
    }
    int column = getResizingColumn(e.getPoint());
    if (column != -1)
    {
      fitColumn(column);
    }
  }
  
  /**
   * The view column whose right border lies under the point, or -1.
   */
  private int getResizingColumn(Point p)
  {
    JTableHeader header = table.getTableHeader();
    // columnAtPoint gives a view index, or -1 outside every column.
    int column = header != null ? header.columnAtPoint(p) : -1;
    if (column == -1)
    {
      return -1;
    }
    java.awt.Rectangle r = header.getHeaderRect(column);
    // Near the right edge, the column itself is meant. Near the left edge, it is the previous
    // column's right border. If column 1 spans x 100 to 199, x 198 gives 1 and x 102 gives 0. The
    // left edge of column 0 has no column before it.
    if (p.x >= r.x + r.width - BORDER_ZONE)
    {
      return column;
    }
    if (p.x <= r.x + BORDER_ZONE && column > 0)
    {
      return column - 1;
    }
    return -1;
  }
  
  private void fitColumn(int column)
  {
    TableColumn tc = table.getColumnModel().getColumn(column);
    int width = 0;
    
    // A column's own header renderer takes precedence over the header's default one; row -1 asks
    // for the header cell.
    TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
    Component hc = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
    width = hc.getPreferredSize().width;
    
    int rows = Math.min(table.getRowCount(), MAX_ROWS);
    for (int row = 0; row < rows; row++)
    {
      // prepareRenderer sets the component up for the real cell value, so its preferred size is
      // the width of the content.
      Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
      width = Math.max(width, c.getPreferredSize().width);
    }
    
    // Adds eight pixels beyond the widest content; a widest cell of 120 gives 128.
    width += MARGIN;
    tc.setPreferredWidth(width);
    // Setting both the preferred and the current width applies the size at once. resizeAndRepaint
    // then lays the header out again.
    tc.setWidth(width);
    table.getTableHeader().resizeAndRepaint();
  }
}
