// Stand-in for a commercial grid component suite: a header row of a grouped table that stands for the
// rows sharing the values of the grouping columns.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

public class DefaultGroupRow
{
  private final DefaultGroupTableModel treeTableModel;
  private final int[] conditionColumns;
  private final Object[] conditionValues;
  private final List<Object> children = new ArrayList<Object>();
  private boolean expanded = true;

  public DefaultGroupRow(DefaultGroupTableModel treeTableModel, int[] conditionColumns, Object[] conditionValues)
  {
    this.treeTableModel = treeTableModel;
    this.conditionColumns = conditionColumns;
    this.conditionValues = conditionValues;
  }

  public DefaultGroupTableModel getTreeTableModel()
  {
    return treeTableModel;
  }

  public int getNumberOfConditions()
  {
    return conditionColumns.length;
  }

  /**
   * Grouping column (of the wrapped model) of the condition.
   */
  public int getConditionColumn(int i)
  {
    return conditionColumns[i];
  }

  public Object getConditionValue(int i)
  {
    return conditionValues[i];
  }

  /**
   * Child rows: Integer rows of the wrapped model and nested group rows.
   */
  public List<Object> getChildren()
  {
    return children;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  String getPath()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < conditionColumns.length; i++)
    {
      sb.append(conditionColumns[i]).append('=').append(conditionValues[i]).append('\u0001');
    }
    return sb.toString();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < conditionValues.length; i++)
    {
      if (i > 0)
      {
        sb.append(", ");
      }
      sb.append(conditionValues[i]);
    }
    return sb.toString();
  }
}
