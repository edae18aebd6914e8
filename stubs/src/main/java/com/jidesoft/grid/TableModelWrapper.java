// Stand-in for a commercial grid component suite: a table model that shows another model's rows in
// another order or selection.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel
{
  TableModel getActualModel();

  /**
   * Row of the wrapped model shown at this row, or -1 for a row of this model's own (e.g. a group row).
   */
  int getActualRowAt(int row);

  /**
   * Row of this model that shows the wrapped model's row, or -1 when it is not shown.
   */
  int getVisualRowAt(int actualRow);

  int getActualColumnAt(int column);

  int getVisualColumnAt(int actualColumn);
}
