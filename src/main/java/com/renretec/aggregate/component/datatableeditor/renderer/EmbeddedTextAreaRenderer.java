/*
 * Shows cell text in a non-editable two-row text area that wraps at word boundaries. The width in
 * columns comes from the field's editor options, or is 20 when they give no number. The area is
 * built once per renderer with the shared padding border.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;

public class EmbeddedTextAreaRenderer extends GenericRenderer {

  private static final int ROWS = 2;
  private static final int COLUMNS = 20;
  private final JTextArea textArea;

  public EmbeddedTextAreaRenderer(final DataTableEditor editor, final FieldFormat fieldFormat) {
    super(editor);

    // A null result means no usable number was found, and the area then falls back to COLUMNS.
    final Number columns = Util.convertToNumber(fieldFormat.getEditorOptions(), false, true);
    textArea = new JTextArea(ROWS, columns != null ? columns.intValue() : COLUMNS);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setEditable(false);
    textArea.setBorder(BORDER);

  }

  /**
   * Skips GenericRenderer's processing, so no option color, null-cell text or selection colors are
   * applied. Only the value's toString is shown.
   */
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
    textArea.setText(value.toString());
    return textArea;
  }

}
