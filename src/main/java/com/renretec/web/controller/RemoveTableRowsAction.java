/*
 * Toolbar action that deletes the selected records of a table editor without shrinking the table
 * below its format's minimum record count, then marks data changed and refreshes rows and toolbar.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

public class RemoveTableRowsAction extends GenericToolbarAction {

  private final WebDataTableEditor editor;

  public RemoveTableRowsAction(WebDataTableEditor editor) {
    this.editor = editor;
    setTitle(Cres.get().getString("dteRemoveRow"));
    setDescription(Cres.get().getString("dteRemoveRow"));

    setIcon("style/img/dte_remove_row.png");
  }

  @Override
  public void actionPerformed(WebActionEvent e) {
    int[] selection = editor.getSelectedRowIndices();

    if (selection.length == 0) {
      return;
    }

    DataTableEditorModel model = editor.getEditorModel();
    
    DataTable dataTable = model.getDataTable();

    // Goes from the last selected entry back; when selected rows ascend, removing later ones first
    // keeps earlier indices on the same records.
    for (int i = selection.length - 1; i >= 0; i--) {
      int recNum = editor.convertRowIndexToModel(selection[i]);

      // With 5 records, minimum 3 and 4 rows selected, two removals bring the count to 3 and the
      // loop stops.
      if (dataTable.getRecordCount() <= dataTable.getFormat().getMinRecords()) {
        break;
      }
      
      // Each removal holds the model's table lock, released in finally even if removeRecord
      // throws.
      model.getTableLock().lock();

      try {
        model.getDataTable().removeRecord(recNum);
      } finally {
        model.getTableLock().unlock();
      }
    }

    editor.setDataChanged(true);
    editor.emptyRowModel();
    editor.updateToolbarButtons();
  }

  @Override
  public boolean isImmediate() {
    return false;
  }

}
