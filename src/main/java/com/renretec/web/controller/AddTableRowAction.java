/*
 * Toolbar action of a table editor that inserts a blank record into the editor's data table, or a
 * copy of an existing record when shift was held. processJSFEvent reads the shift flag from the
 * request. actionPerformed turns the selection into model indices. processAddOrDuplicate inserts
 * under the table lock, then refreshes bindings, marks the record modified and updates the editor.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.log4j.Logger;

public class AddTableRowAction extends GenericToolbarAction
{
  private final WebDataTableEditor editor;
  /**
   * Holds whatever the last processJSFEvent call read; actionPerformed uses that value.
   */
  private boolean shift;

  public AddTableRowAction(WebDataTableEditor editor)
  {
    this.editor = editor;
    setTitle(Cres.get().getString("dteAddRow"));
    setDescription(Cres.get().getString("dteAddRow"));
    setIcon("style/img/dte_add_row.png");
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    boolean duplicate = shift;

    DataTable dataTable = this.editor.getEditorModel().getDataTable();

    if (this.editor.getSelectedRowIndices().length <= 0)
    {
      // With no selection, a blank row is appended at the record count, while a duplicate copies
      // the last record and inserts the copy at its index. With 3 records, duplicate gives index 2
      // and a plain add gives 3; on an empty table both give 0.
      int index = dataTable.getRecordCount() - 1;
      if ((!duplicate) || (index < 0))
      {
        index++;
      }
      processAddOrDuplicate(this.editor, index, duplicate, null);
    } else
    {
      int[] rows = this.editor.getSelectedRowIndices();

      // Walks the selection from its last entry back. With an ascending selection, inserting at a
      // later row first leaves the earlier rows' indices valid.
      for (int i = rows.length - 1; i >= 0; i--)
      {
        int index = this.editor.convertRowIndexToModel(rows[i]);

        // a single selected last row gets the new row appended after it
        if (!duplicate && rows.length == 1)
        {
          if (index == dataTable.getRecordCount() - 1)
          {
            index++;
          }
        }

        processAddOrDuplicate(this.editor, index, duplicate, null);
      }
    }
  }

  public static void processAddOrDuplicate(final WebDataTableEditor editor, Integer index, boolean duplicate, DataRecord record) {
    DataTableEditorModel model = editor.getEditorModel();
    try {
      // A null index means append after the last record.
      if (index == null) {
        index = model.getDataTable().getRecordCount();
      }

      // Only an index inside the table yields a source. At the record count there is nothing to
      // copy, so a duplicate falls back to a blank row.
      DataRecord source = model.getDataTable().getRecordCount() > index ? model.getDataTable().getRecord(index) : null;
      DataRecord newRecord = (record == null ? new DataRecord(model.getDataTable().getFormat().clone()) : record);

      newRecord.cloneFormatFromTable();

      if ((source != null) && (duplicate)) {
        Set<String> errors = DataTableReplication.copyRecord(source, newRecord);

        if (errors.size() > 0) {
          Logger.getLogger("ag.data_table_editor").warn("Errors during data table record duplication: " + StringUtils.print(errors));
        }

        // Copied fields of type 'A' lose their id, and also their preview when they hold no data.
        for (FieldFormat ff : newRecord.getFormat()) {
          if (ff.getType() == 'A') {
            Data data = newRecord.getData(ff.getName());

            data.setId(null);

            if (data.getData() == null) {
              data.setPreview(null);
            }
          }
        }
      }

      // Only the insert runs under the model's table lock, which finally releases even when
      // addRecord throws.
      model.getTableLock().lock();

      try {
        model.getDataTable().addRecord(index, newRecord);
      } finally {
        model.getTableLock().unlock();
      }

      for (int i = 0; i < editor.getEditorModel().getDataTable().getFieldCount(); i++) {
        editor.getEditorModel().getBindingSupport().processBindings(i, index, true);
      }

      // The inserted record is fetched again by index and registered as modified with a null
      // value.
      model.getModifiedRecords().put(model.getDataTable().getRecord(index), null);
      editor.setDataChanged(true);
      editor.emptyRowModel();

      editor.updateToolbarButtons();
    } catch (Exception ex) {
      Utilities.showError(editor.getSessionContext(), ex, Pres.get().getString("dteErrAddingRecord"), true);
    }
  }

  @Override
  public void processJSFEvent(ActionEvent e)
  {
    Map parameter = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
    // A missing parameter parses as false, which gives a plain add.
    shift = Boolean.parseBoolean((String) parameter.get("ice.event.shift"));
  }
}
