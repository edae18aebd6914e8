// Stand-in for a commercial grid component suite: a wrapping table model that sorts the wrapped rows
// by one or more columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class SortableTreeTableModel extends AbstractTableModelWrapper
{
  private final List<SortItem> sortingColumns = new ArrayList<SortItem>();
  private final List<SortListener> sortListeners = new CopyOnWriteArrayList<SortListener>();

  public SortableTreeTableModel(TableModel model)
  {
    super(model);
    reindex();
  }

  public List<SortItem> getSortingColumns()
  {
    return Collections.unmodifiableList(sortingColumns);
  }

  public boolean isColumnSorted(int column)
  {
    return getSortItem(column) != null;
  }

  public boolean isColumnAscending(int column)
  {
    SortItem item = getSortItem(column);
    return item == null || item.isAscending();
  }

  private SortItem getSortItem(int column)
  {
    for (SortItem item : sortingColumns)
    {
      if (item.getColumn() == column)
      {
        return item;
      }
    }
    return null;
  }

  /**
   * Sorts by the column (of this model); with reset the other sorted columns are dropped first.
   */
  public void sortColumn(int column, boolean reset, boolean ascending)
  {
    SortEvent event = new SortEvent(this, column, ascending);
    for (SortListener l : sortListeners)
    {
      l.sortChanging(event);
    }
    int actual = getActualColumnAt(column);
    if (reset)
    {
      sortingColumns.clear();
    }
    SortItem old = getSortItem(actual);
    if (old != null)
    {
      sortingColumns.set(sortingColumns.indexOf(old), new SortItem(actual, ascending));
    }
    else
    {
      sortingColumns.add(new SortItem(actual, ascending));
    }
    refresh();
    for (SortListener l : sortListeners)
    {
      l.sortChanged(event);
    }
  }

  /**
   * Steps the column through ascending, descending and unsorted.
   */
  public void toggleSortOrder(int column, boolean reset)
  {
    int actual = getActualColumnAt(column);
    SortItem item = getSortItem(actual);
    if (item == null)
    {
      sortColumn(column, reset, true);
    }
    else if (item.isAscending())
    {
      sortColumn(column, reset, false);
    }
    else
    {
      unsortColumn(column);
    }
  }

  public void unsortColumn(int column)
  {
    SortEvent event = new SortEvent(this, column, true);
    for (SortListener l : sortListeners)
    {
      l.sortChanging(event);
    }
    sortingColumns.remove(getSortItem(getActualColumnAt(column)));
    refresh();
    for (SortListener l : sortListeners)
    {
      l.sortChanged(event);
    }
  }

  public void unsort()
  {
    SortEvent event = new SortEvent(this, -1, true);
    for (SortListener l : sortListeners)
    {
      l.sortChanging(event);
    }
    sortingColumns.clear();
    refresh();
    for (SortListener l : sortListeners)
    {
      l.sortChanged(event);
    }
  }

  public void addSortListener(SortListener l)
  {
    sortListeners.add(l);
  }

  public void removeSortListener(SortListener l)
  {
    sortListeners.remove(l);
  }

  @Override
  protected boolean rowOrderDependsOn(TableModelEvent e)
  {
    return !sortingColumns.isEmpty();
  }

  @Override
  protected List<Object> buildRows()
  {
    // Rows are sorted as one flat list over the wrapped model, unlike JIDE's
    // SortableTreeTableModel, which sorts child rows only among their siblings and keeps them
    // under their parent rows.
    return new ArrayList<Object>(sortedActualRows(new ArrayList<SortItem>()));
  }

  /**
   * Rows of the wrapped model ordered by the leading items first, then by the sorted columns.
   */
  protected List<Integer> sortedActualRows(final List<SortItem> leading)
  {
    final TableModel model = getActualModel();
    List<Integer> res = new ArrayList<Integer>(model.getRowCount());
    for (int i = 0; i < model.getRowCount(); i++)
    {
      res.add(i);
    }
    final List<SortItem> items = new ArrayList<SortItem>(leading);
    items.addAll(sortingColumns);
    if (!items.isEmpty())
    {
      Collections.sort(res, new Comparator<Integer>()
      {
        public int compare(Integer r1, Integer r2)
        {
          for (SortItem item : items)
          {
            if (item.getColumn() >= model.getColumnCount())
            {
              continue;
            }
            int c = compareValues(model.getValueAt(r1, item.getColumn()), model.getValueAt(r2, item.getColumn()));
            if (c != 0)
            {
              return item.isAscending() ? c : -c;
            }
          }
          return r1 - r2;
        }
      });
    }
    return res;
  }

  /**
   * Values are compared by Comparable, then as numbers, then as case-insensitive text, unlike
   * JIDE, which takes its comparators from ObjectComparatorManager by column class and context.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static int compareValues(Object v1, Object v2)
  {
    if (v1 == v2)
    {
      return 0;
    }
    if (v1 == null)
    {
      return -1;
    }
    if (v2 == null)
    {
      return 1;
    }
    if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
    {
      try
      {
        return ((Comparable) v1).compareTo(v2);
      }
      catch (ClassCastException ex)
      {
        // falls back to the text comparison
      }
    }
    if (v1 instanceof Number && v2 instanceof Number)
    {
      return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
    }
    return v1.toString().compareToIgnoreCase(v2.toString());
  }
}
