/*
 * Renders a cell holding a nested data table. It shows the table's description, cut to
 * VISIBLE_LENGTH characters, or a localized "click to open" prompt when the field's editor options
 * convert to false. Activation opens the value in a new DataTableEditor inside a dialog. That
 * editor shares the parent model's context manager, and the dialog is titled with the field's
 * description.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class DataTableEditorRenderer extends DefaultTableCellRenderer implements ActiveRenderer {
  private static final Border BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 5);
  public static final int VISIBLE_LENGTH = 100;
  /**
   * Persists between calls. A cell whose field has no editor options reuses the value set by the
   * last cell that had them.
   */
  private boolean showTableData = true;
  private final DataTableEditor dataTableEditor;

  public DataTableEditorRenderer(DataTableEditor dataTableEditor) {
    this.dataTableEditor = dataTableEditor;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    FieldFormat ff = dataTableEditor.getOriginalTableModel().getFieldFormat(row, column);
    showTableData = ff != null && ff.getEditorOptions() != null ? Util.convertToBoolean(ff.getEditorOptions(), false, false) : showTableData;
    String text;
    if (showTableData) {
      text = value == null ? null : value.toString();
      if(value instanceof DataTable){
          // DataTable values show their description, cut to 100 characters with a "..." suffix.
          // Other values use their toString.
          text = StringUtils.truncate(((DataTable)value).getDescription(),VISIBLE_LENGTH, "...");
      }
    } else {
      text = Pres.get().getString("mClickToOpen");
    }

    // The label is given a 5-pixel side padding after the base renderer has configured it.
    JLabel jLabel = (JLabel) super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    jLabel.setBorder(BORDER);

    return jLabel;
  }

  @Override
  public boolean shouldUseWhiteBackground() {
    return true;
  }

  @Override
  public boolean activate(int row, int column, Object value) {
    if (value == null) {
      return false;
    }
    // The value is cast to DataTable, so any non-null value must be one.
    DataTableEditor dte = new DataTableEditor(dataTableEditor.getOwner(), (DataTable) value, dataTableEditor.getUserSettings(), true);
    dte.getModel().setContextManager(dataTableEditor.getModel().getContextManager());
    // The title comes from the parent table's field at the data-table index converted from the
    // clicked cell.
    String description = dataTableEditor.getDataTable().getFormat().getField(dataTableEditor.convertTableToDataTableField(row, column)).toString();
    DataTableEditorDialog ed = new DataTableEditorDialog(dataTableEditor.getOwner(), description, true, false, dte);
    ed.run();
    // Returns true for every non-null value once the dialog has been run.
    return true;
  }
}
