// Stand-in for a commercial grid component suite: a sortable wrapping table model that groups the
// wrapped rows under header rows by the values of grouping columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class DefaultGroupTableModel extends SortableTreeTableModel
{
  private final List<SortItem> groupColumns = new ArrayList<SortItem>();
  private final Set<String> collapsed = new HashSet<String>();
  private boolean displayGroupColumns = true;
  private boolean removeNullGrouper;
  private boolean keepColumnOrder;
  private boolean keepGroupingOnStructureChange;
  private boolean singleLevelGrouping;

  public DefaultGroupTableModel(TableModel model)
  {
    super(model);
    reindex();
  }

  public void addGroupColumn(int column)
  {
    addGroupColumn(column, 1);
  }

  /**
   * Groups by a column of the wrapped model; a negative sort order sorts the groups descending.
   */
  public void addGroupColumn(int column, int sortOrder)
  {
    removeGroupColumn(column);
    groupColumns.add(new SortItem(column, sortOrder >= 0));
  }

  public void removeGroupColumn(int column)
  {
    for (SortItem item : new ArrayList<SortItem>(groupColumns))
    {
      if (item.getColumn() == column)
      {
        groupColumns.remove(item);
      }
    }
  }

  public void clearGroupColumns()
  {
    groupColumns.clear();
  }

  public boolean hasGroupColumns()
  {
    return !groupColumns.isEmpty();
  }

  public int[] getGroupColumns()
  {
    int[] res = new int[groupColumns.size()];
    for (int i = 0; i < res.length; i++)
    {
      res[i] = groupColumns.get(i).getColumn();
    }
    return res;
  }

  public boolean isColumnGrouped(int actualColumn)
  {
    for (SortItem item : groupColumns)
    {
      if (item.getColumn() == actualColumn)
      {
        return true;
      }
    }
    return false;
  }

  public void groupAndRefresh()
  {
    refresh();
  }

  public void expandAll()
  {
    collapsed.clear();
    refresh();
  }

  public void collapseAll()
  {
    for (Object r : buildGroupedRows(false))
    {
      if (r instanceof DefaultGroupRow)
      {
        collapsed.add(((DefaultGroupRow) r).getPath());
      }
    }
    refresh();
  }

  public void expandRow(DefaultGroupRow row, boolean expanded)
  {
    if (expanded)
    {
      collapsed.remove(row.getPath());
    }
    else
    {
      collapsed.add(row.getPath());
    }
    refresh();
  }

  @Override
  protected int[] buildColumns()
  {
    // Called from the super constructor before the fields are set.
    if (groupColumns == null)
    {
      return super.buildColumns();
    }
    int count = getActualModel().getColumnCount();
    List<Integer> res = new ArrayList<Integer>();
    for (int i = 0; i < count; i++)
    {
      if (displayGroupColumns || !isColumnGrouped(i))
      {
        res.add(i);
      }
    }
    int[] cols = new int[res.size()];
    for (int i = 0; i < cols.length; i++)
    {
      cols[i] = res.get(i);
    }
    return cols;
  }

  @Override
  protected void tableStructureChanged()
  {
    if (!keepGroupingOnStructureChange)
    {
      groupColumns.clear();
    }
    super.tableStructureChanged();
  }

  @Override
  protected boolean rowOrderDependsOn(TableModelEvent e)
  {
    return hasGroupColumns() || super.rowOrderDependsOn(e);
  }

  @Override
  public Object getValueAt(int row, int column)
  {
    Object r = getRowAt(row);
    if (r instanceof DefaultGroupRow)
    {
      return column == 0 ? r : null;
    }
    return super.getValueAt(row, column);
  }

  @Override
  protected List<Object> buildRows()
  {
    if (groupColumns == null || groupColumns.isEmpty())
    {
      return super.buildRows();
    }
    return buildGroupedRows(true);
  }

  /**
   * Rows in display order: group rows followed by their children, the children of collapsed groups
   * left out when visibleOnly is set.
   */
  private List<Object> buildGroupedRows(boolean visibleOnly)
  {
    TableModel model = getActualModel();
    List<Integer> sorted = sortedActualRows(groupColumns);
    List<Object> res = new ArrayList<Object>();
    List<DefaultGroupRow> open = new ArrayList<DefaultGroupRow>();
    int levels = singleLevelGrouping ? 1 : groupColumns.size();
    for (Integer row : sorted)
    {
      Object[] values = new Object[groupColumns.size()];
      int[] cols = new int[groupColumns.size()];
      boolean nullGroup = false;
      for (int i = 0; i < values.length; i++)
      {
        cols[i] = groupColumns.get(i).getColumn();
        values[i] = cols[i] < model.getColumnCount() ? model.getValueAt(row, cols[i]) : null;
        nullGroup |= values[i] == null;
      }
      if (removeNullGrouper && nullGroup)
      {
        open.clear();
        res.add(row);
        continue;
      }
      for (int level = 0; level < levels; level++)
      {
        int conditions = singleLevelGrouping ? values.length : level + 1;
        DefaultGroupRow current = level < open.size() ? open.get(level) : null;
        if (current == null || !sameConditions(current, values, conditions))
        {
          while (open.size() > level)
          {
            open.remove(open.size() - 1);
          }
          int[] c = new int[conditions];
          Object[] v = new Object[conditions];
          System.arraycopy(cols, 0, c, 0, conditions);
          System.arraycopy(values, 0, v, 0, conditions);
          DefaultGroupRow group = new DefaultGroupRow(this, c, v);
          group.setExpanded(!collapsed.contains(group.getPath()));
          if (level > 0)
          {
            open.get(level - 1).getChildren().add(group);
          }
          open.add(group);
          if (!visibleOnly || isVisible(open, level - 1))
          {
            res.add(group);
          }
        }
      }
      open.get(levels - 1).getChildren().add(row);
      if (!visibleOnly || isVisible(open, levels - 1))
      {
        res.add(row);
      }
    }
    return res;
  }

  private static boolean isVisible(List<DefaultGroupRow> open, int lastLevel)
  {
    for (int i = 0; i <= lastLevel; i++)
    {
      if (!open.get(i).isExpanded())
      {
        return false;
      }
    }
    return true;
  }

  private static boolean sameConditions(DefaultGroupRow group, Object[] values, int conditions)
  {
    if (group.getNumberOfConditions() != conditions)
    {
      return false;
    }
    for (int i = 0; i < conditions; i++)
    {
      Object a = group.getConditionValue(i);
      if (a == null ? values[i] != null : !a.equals(values[i]))
      {
        return false;
      }
    }
    return true;
  }

  public boolean isDisplayGroupColumns()
  {
    return displayGroupColumns;
  }

  public void setDisplayGroupColumns(boolean displayGroupColumns)
  {
    this.displayGroupColumns = displayGroupColumns;
  }

  public boolean isRemoveNullGrouper()
  {
    return removeNullGrouper;
  }

  public void setRemoveNullGrouper(boolean removeNullGrouper)
  {
    this.removeNullGrouper = removeNullGrouper;
  }

  public boolean isKeepColumnOrder()
  {
    return keepColumnOrder;
  }

  public void setKeepColumnOrder(boolean keepColumnOrder)
  {
    this.keepColumnOrder = keepColumnOrder;
  }

  public boolean isKeepGroupingOnStructureChange()
  {
    return keepGroupingOnStructureChange;
  }

  public void setKeepGroupingOnStructureChange(boolean keep)
  {
    this.keepGroupingOnStructureChange = keep;
  }

  public boolean isSingleLevelGrouping()
  {
    return singleLevelGrouping;
  }

  public void setSingleLevelGrouping(boolean singleLevelGrouping)
  {
    this.singleLevelGrouping = singleLevelGrouping;
  }
}
