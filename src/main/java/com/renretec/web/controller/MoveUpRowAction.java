/*
 * Toolbar action that swaps the lowest selected record of a table editor with the previous record,
 * then marks data changed and refreshes rows and buttons; with no selection it does nothing.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

public class MoveUpRowAction extends GenericToolbarAction {

  private final WebDataTableEditor editor;
  
  public MoveUpRowAction(WebDataTableEditor editor) {
    this.editor = editor;
    setTitle(Cres.get().getString("dteRowUp"));
    setDescription(Cres.get().getString("dteRowUp"));
    
    setIcon("style/img/dte_row_up.png");
  }
  
  @Override
  public void actionPerformed(WebActionEvent e) {
    int[] selection = editor.getSelectedRowIndices();
    
    if(selection.length == 0) {
      return;
    }
    
    int min = editor.getEditorModel().getDataTable().getRecordCount();
    
    for (int row : selection) {
      int index = editor.convertRowIndexToModel(row);
      min = Math.min(min, index);
    }
    
    // The minimum comes from converted model indices; with min 2 this swaps records 2 and 1,
    // moving that record one place up.
    editor.getEditorModel().getDataTable().swapRecords(min, min - 1);
    editor.setDataChanged(true);   
    editor.emptyRowModel();
    editor.updateToolbarButtons();
  }

  @Override
  public boolean isImmediate() {
    return false;
  }
  
}
