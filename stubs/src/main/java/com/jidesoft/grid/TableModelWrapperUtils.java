// Stand-in for a commercial grid component suite: index conversions through a chain of wrapping table models.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TableModelWrapperUtils
{
  /**
   * Row of the innermost model shown at a row of the given model; -1 where none is.
   */
  public static int getActualRowAt(TableModel model, int row)
  {
    TableModel m = model;
    int r = row;
    while (m instanceof TableModelWrapper && r != -1)
    {
      r = ((TableModelWrapper) m).getActualRowAt(r);
      m = ((TableModelWrapper) m).getActualModel();
    }
    return r;
  }

  public static int getActualColumnAt(TableModel model, int column)
  {
    TableModel m = model;
    int c = column;
    while (m instanceof TableModelWrapper && c != -1)
    {
      c = ((TableModelWrapper) m).getActualColumnAt(c);
      m = ((TableModelWrapper) m).getActualModel();
    }
    return c;
  }

  /**
   * Row of the outermost model wrapping the given one that shows the given row; the chain is walked
   * through the models that listen to it.
   */
  public static int getRowAt(TableModel model, int actualRow)
  {
    TableModel m = model;
    int r = actualRow;
    TableModelWrapper outer = findWrapperOf(m);
    while (outer != null && r != -1)
    {
      r = outer.getVisualRowAt(r);
      m = outer;
      outer = findWrapperOf(m);
    }
    return r;
  }

  public static int getColumnAt(TableModel model, int actualColumn)
  {
    TableModel m = model;
    int c = actualColumn;
    TableModelWrapper outer = findWrapperOf(m);
    while (outer != null && c != -1)
    {
      c = outer.getVisualColumnAt(c);
      m = outer;
      outer = findWrapperOf(m);
    }
    return c;
  }

  private static TableModelWrapper findWrapperOf(TableModel model)
  {
    if (!(model instanceof javax.swing.table.AbstractTableModel))
    {
      return null;
    }
    // The newest wrapper wins, as older ones belong to views that were replaced.
    javax.swing.event.TableModelListener[] ls = ((javax.swing.table.AbstractTableModel) model).getTableModelListeners();
    for (int i = ls.length - 1; i >= 0; i--)
    {
      if (ls[i] instanceof TableModelWrapper && ((TableModelWrapper) ls[i]).getActualModel() == model)
      {
        return (TableModelWrapper) ls[i];
      }
    }
    return null;
  }

  /**
   * The first model of the given class met while unwrapping, the given model included; null if none.
   */
  public static TableModel getActualTableModel(TableModel model, Class<?> type)
  {
    TableModel m = model;
    while (m != null)
    {
      if (type.isInstance(m))
      {
        return m;
      }
      m = m instanceof TableModelWrapper ? ((TableModelWrapper) m).getActualModel() : null;
    }
    return null;
  }

  public static TableModel getActualTableModel(TableModel model)
  {
    TableModel m = model;
    while (m instanceof TableModelWrapper)
    {
      m = ((TableModelWrapper) m).getActualModel();
    }
    return m;
  }
}
