/*
 * Toolbar action that swaps the lowest selected record of a table editor with the next record,
 * then marks data changed and refreshes rows and buttons; with no selection it does nothing.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

public class MoveDownRowAction extends GenericToolbarAction {

  private final WebDataTableEditor editor;
  
  public MoveDownRowAction(WebDataTableEditor editor) {
    this.editor = editor;
    setTitle(Cres.get().getString("dteRowDown"));
    setDescription(Cres.get().getString("dteRowDown"));
    
    setIcon("style/img/dte_row_down.png");
  }
  
  @Override
  public void actionPerformed(WebActionEvent e) {
    int[] selection = editor.getSelectedRowIndices();
    
    if(selection.length == 0) {
      return;
    }
    
    // The record count is the starting upper bound; view rows 3 and 5 mapping to model indices 4
    // and 2 give min 2, so records 2 and 3 swap.
    int min = editor.getEditorModel().getDataTable().getRecordCount();
    
    for (int row : selection) {
      int index = editor.convertRowIndexToModel(row);
      min = Math.min(min, index);
    }
    
    editor.getEditorModel().getDataTable().swapRecords(min, min + 1);
    editor.setDataChanged(true);   
    editor.emptyRowModel();
    editor.updateToolbarButtons();
  }

  @Override
  public boolean isImmediate() {
    return false;
  }
  
}
