// Stand-in for a commercial grid component suite: base of the wrapping table models, keeping an index
// of the wrapped rows and columns that a subclass rebuilds.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public abstract class AbstractTableModelWrapper extends AbstractTableModel implements TableModelWrapper, TableModelListener
{
  private final TableModel actualModel;
  /** Entries are Integer rows of the wrapped model or other row objects of this model. */
  protected List<Object> rows = new ArrayList<Object>();
  protected int[] columns = new int[0];
  private int[] visualRows = new int[0];

  protected AbstractTableModelWrapper(TableModel actualModel)
  {
    this.actualModel = actualModel;
    actualModel.addTableModelListener(this);
  }

  public TableModel getActualModel()
  {
    return actualModel;
  }

  /**
   * Rebuilds the row index from the wrapped model.
   */
  protected abstract List<Object> buildRows();

  protected int[] buildColumns()
  {
    int[] res = new int[actualModel.getColumnCount()];
    for (int i = 0; i < res.length; i++)
    {
      res[i] = i;
    }
    return res;
  }

  protected void reindex()
  {
    columns = buildColumns();
    rows = buildRows();
    visualRows = new int[actualModel.getRowCount()];
    java.util.Arrays.fill(visualRows, -1);
    for (int i = 0; i < rows.size(); i++)
    {
      Object r = rows.get(i);
      if (r instanceof Integer && (Integer) r < visualRows.length)
      {
        visualRows[(Integer) r] = i;
      }
    }
  }

  /**
   * Rebuilds the index and tells the listeners that all data changed.
   */
  public void refresh()
  {
    int oldColumns = columns.length;
    reindex();
    if (oldColumns != columns.length)
    {
      fireTableStructureChanged();
    }
    else
    {
      fireTableDataChanged();
    }
  }

  public void tableChanged(TableModelEvent e)
  {
    if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW)
    {
      tableStructureChanged();
      return;
    }
    if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE && e.getFirstRow() == e.getLastRow() && !rowOrderDependsOn(e))
    {
      int row = getVisualRowAt(e.getFirstRow());
      if (row != -1)
      {
        if (e.getColumn() == TableModelEvent.ALL_COLUMNS)
        {
          fireTableRowsUpdated(row, row);
        }
        else
        {
          int col = getVisualColumnAt(e.getColumn());
          if (col != -1)
          {
            fireTableCellUpdated(row, col);
          }
        }
      }
      return;
    }
    refresh();
  }

  /**
   * Whether an update of one cell may change which rows this model shows or their order.
   */
  protected boolean rowOrderDependsOn(TableModelEvent e)
  {
    return true;
  }

  protected void tableStructureChanged()
  {
    reindex();
    fireTableStructureChanged();
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public int getColumnCount()
  {
    return columns.length;
  }

  public Object getRowAt(int row)
  {
    return row >= 0 && row < rows.size() ? rows.get(row) : null;
  }

  public int getActualRowAt(int row)
  {
    Object r = getRowAt(row);
    return r instanceof Integer ? (Integer) r : -1;
  }

  public int getVisualRowAt(int actualRow)
  {
    return actualRow >= 0 && actualRow < visualRows.length ? visualRows[actualRow] : -1;
  }

  public int getActualColumnAt(int column)
  {
    return column >= 0 && column < columns.length ? columns[column] : -1;
  }

  public int getVisualColumnAt(int actualColumn)
  {
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i] == actualColumn)
      {
        return i;
      }
    }
    return -1;
  }

  public Object getValueAt(int row, int column)
  {
    int r = getActualRowAt(row);
    int c = getActualColumnAt(column);
    return r != -1 && c != -1 ? actualModel.getValueAt(r, c) : null;
  }

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    int r = getActualRowAt(row);
    int c = getActualColumnAt(column);
    if (r != -1 && c != -1)
    {
      actualModel.setValueAt(value, r, c);
    }
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    int r = getActualRowAt(row);
    int c = getActualColumnAt(column);
    return r != -1 && c != -1 && actualModel.isCellEditable(r, c);
  }

  @Override
  public String getColumnName(int column)
  {
    int c = getActualColumnAt(column);
    return c != -1 ? actualModel.getColumnName(c) : super.getColumnName(column);
  }

  @Override
  public Class<?> getColumnClass(int column)
  {
    int c = getActualColumnAt(column);
    return c != -1 ? actualModel.getColumnClass(c) : Object.class;
  }
}
