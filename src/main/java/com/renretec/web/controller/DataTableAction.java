/*
 * Enables the data table toolbar action only when the table is editable, unlocked and not
 * currently filtered.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.datatable.DataTableEditorModel;

public class DataTableAction extends GenericToolbarAction
{
  
  public boolean enable(DataTableEditorModel editorModel, boolean hasSelection, boolean hasSorting, boolean hasFiltering)
  {
    boolean enabled = !(editorModel.isReadOnly() || editorModel.isCurrentlyLocked());
    // Any active filter disables the action, even on an editable table.
    enabled &= !hasFiltering;
    setEnabled(enabled);
    return enabled;
  }
  
}
