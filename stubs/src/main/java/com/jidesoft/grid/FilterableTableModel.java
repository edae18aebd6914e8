// Stand-in for a commercial grid component suite: a wrapping table model that shows the rows its
// filters keep. A filter on all columns keeps a row when some column passes it; a column filter
// keeps it when that column passes; a row must be kept by every filter.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class FilterableTableModel extends AbstractTableModelWrapper implements IFilterableTableModel
{
  private final Map<TableFilter, Integer> filters = new LinkedHashMap<TableFilter, Integer>();
  private boolean filtersApplied;

  public FilterableTableModel(TableModel model)
  {
    super(model);
    reindex();
  }

  public void addFilter(TableFilter filter)
  {
    addFilter(ALL_COLUMNS, filter);
  }

  public void addFilter(int column, TableFilter filter)
  {
    filters.put(filter, column);
  }

  public void removeFilter(TableFilter filter)
  {
    filters.remove(filter);
  }

  public void clearFilters()
  {
    filters.clear();
  }

  public boolean hasFilter()
  {
    return filtersApplied && !filters.isEmpty();
  }

  public void setFiltersApplied(boolean applied)
  {
    this.filtersApplied = applied;
    refresh();
  }

  public boolean isFiltersApplied()
  {
    return filtersApplied;
  }

  @Override
  protected List<Object> buildRows()
  {
    TableModel model = getActualModel();
    int count = model.getRowCount();
    List<Object> res = new ArrayList<Object>(count);
    for (int row = 0; row < count; row++)
    {
      if (!filtersApplied || isRowKept(model, row))
      {
        res.add(row);
      }
    }
    return res;
  }

  private boolean isRowKept(TableModel model, int row)
  {
    for (Map.Entry<TableFilter, Integer> e : filters.entrySet())
    {
      TableFilter filter = e.getKey();
      int column = e.getValue();
      filter.setRowIndex(row);
      if (column == ALL_COLUMNS)
      {
        boolean kept = model.getColumnCount() == 0;
        for (int c = 0; c < model.getColumnCount() && !kept; c++)
        {
          filter.setColumnIndex(c);
          kept = !filter.isValueFiltered(model.getValueAt(row, c));
        }
        if (!kept)
        {
          return false;
        }
      }
      else if (column < model.getColumnCount())
      {
        filter.setColumnIndex(column);
        if (filter.isValueFiltered(model.getValueAt(row, column)))
        {
          return false;
        }
      }
    }
    return true;
  }
}
