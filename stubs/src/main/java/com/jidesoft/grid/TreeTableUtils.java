// Stand-in for a commercial grid component suite: helpers for the rows of tree-like table models.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TreeTableUtils
{
  /**
   * Number of rows under a group row, at every depth; nested group rows count when countGroupRows is
   * set, and children of collapsed groups when countCollapsed is set.
   */
  public static int getDescendantCount(TableModel model, Object node, boolean countGroupRows, boolean countCollapsed)
  {
    if (!(node instanceof DefaultGroupRow))
    {
      return 0;
    }
    DefaultGroupRow row = (DefaultGroupRow) node;
    if (!countCollapsed && !row.isExpanded())
    {
      return 0;
    }
    int count = 0;
    for (Object child : row.getChildren())
    {
      if (child instanceof DefaultGroupRow)
      {
        if (countGroupRows)
        {
          count++;
        }
        count += getDescendantCount(model, child, countGroupRows, countCollapsed);
      }
      else
      {
        count++;
      }
    }
    return count;
  }
}
