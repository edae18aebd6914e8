// Stand-in for a commercial grid component suite: a table model that shows only the rows its filters keep.
package com.jidesoft.grid;

public interface IFilterableTableModel extends TableModelWrapper
{
  int ALL_COLUMNS = -1;

  void addFilter(TableFilter filter);

  void addFilter(int column, TableFilter filter);

  void removeFilter(TableFilter filter);

  void clearFilters();

  boolean hasFilter();

  void setFiltersApplied(boolean applied);

  boolean isFiltersApplied();

  void refresh();
}
