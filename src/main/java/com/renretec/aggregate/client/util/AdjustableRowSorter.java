/*
 * Wraps Swing's TableRowSorter so that header-driven sorting can be switched off: while the flag
 * is false, toggleSortOrder returns before it touches any sort keys.
 */
package com.renretec.aggregate.client.util;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class AdjustableRowSorter extends TableRowSorter<TableModel> {
  
  /** Ability to enable/disable sorting. */
  private boolean sortingAllowed = true;
  
  public AdjustableRowSorter(TableModel model) {
    super(model);
  }
  
  @Override
  public void toggleSortOrder(int column) {
    // Only toggles are blocked, because setSortKeys is not overridden and keys set through it
    // still apply.
    if (!sortingAllowed) {
      return;
    }
    super.toggleSortOrder(column);
  }

  public boolean isSortingAllowed() {
    return sortingAllowed;
  }

  public void setSortingAllowed(boolean sortingAllowed) {
    this.sortingAllowed = sortingAllowed;
  }
}
