/*
 * Wraps another table cell renderer: the wrapped renderer builds the component, then this one
 * replaces its background. An unselected cell is white if the wrapped renderer asks for it, shaded
 * if it is read-only and gets the table colour if it is editable. Selected cells get the selection
 * colour, made darker when the cell is read-only. A final pass darkens the colour again when the
 * editor's model reports that the cell's record has changed. Activation calls go to the wrapped
 * renderer when it supports them.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.component.datatableeditor.renderer.ActiveRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RendererWrapper implements TableCellRenderer, ActiveRenderer {

  private final DataTableEditor editor;
  private final TableCellRenderer wrapped;

  public RendererWrapper(DataTableEditor editor, TableCellRenderer wrapped) {
    this.editor = editor;
    this.wrapped = wrapped;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    // The wrapped renderer runs first, so each background set below overrides the colour it chose.
    Component c = wrapped.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    boolean editable = table.isCellEditable(row, column);

    if (!isSelected) {
      // A nested RendererWrapper always answers true here, so a wrapper inside a wrapper paints
      // unselected cells white.
      if (wrapped instanceof ActiveRenderer && ((ActiveRenderer) wrapped).shouldUseWhiteBackground()) {
        c.setBackground(Color.WHITE);
      } else if (!editable) {
        if (editor.getModel().isVerticalMode()) {
          c.setBackground(DataTableEditorHelper.ROW_BACKGROUND_COLOR1);
        } else {
          // Horizontal mode stripes by row (row 0 gets COLOR1, row 1 COLOR2, row 2 COLOR1 again);
          // vertical mode uses COLOR1 throughout.
          c.setBackground(row % 2 == 0 ? DataTableEditorHelper.ROW_BACKGROUND_COLOR1 : DataTableEditorHelper.ROW_BACKGROUND_COLOR2);
        }
      } else {
        c.setBackground(table.getBackground());
      }
    } else {
      c.setBackground(editable ? table.getSelectionBackground() : table.getSelectionBackground().darker());
    }

    if (editor != null) {
      int rec = editor.convertTableToDataTableRecord(row, column);
      // -1 means no data-table record maps to this cell, so the changed-record shading is skipped.
      if (rec != -1) {
        if (editor.getModel().isRecordChanged(editor.getDataTable().getRecord(rec))) {
          // This runs after the base colour is chosen, so a changed record keeps its stripe or
          // selection hue, one step darker.
          c.setBackground(c.getBackground().darker());
        }
      }
    }

    return c;
  }

  public TableCellRenderer getWrapped() {
    return wrapped;
  }

  @Override
  public boolean shouldUseWhiteBackground() {
    return true;
  }

  @Override
  public boolean activate(int row, int column, Object value) {
    if (wrapped instanceof ActiveRenderer) {
      return ((ActiveRenderer)wrapped).activate(row, column, value);
    }
    return false;
  }
}
