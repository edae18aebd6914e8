/*
 * Shows text truncated in the cell and, on activation, opens it in full in a read-only wrapping
 * text area inside an OkCancelDialog titled with the field's description. The visible length comes
 * from the field format's editor options, parsed as an integer, or 30 when they are absent.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class TextAreaRenderer extends GenericRenderer implements ActiveRenderer
{
  private static final int VISIBLE_LENGTH = 30;
  private static final int ROWS = 20;
  private static final int COLUMNS = 100;

  private final FieldFormat fieldFormat;
  
  public TextAreaRenderer(final DataTableEditor editor, final FieldFormat fieldFormat)
  {
    super(editor);
    this.fieldFormat = fieldFormat;
  }
  
  @Override
  public boolean activate(int row, int column, Object value)
  {
    // A null value opens an empty dialog instead of being skipped, so activation returns true
    // either way.
    if(value == null)
    {
      value = "";
    }

    JTextArea textArea = new JTextArea(value.toString(), ROWS, COLUMNS);

    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setEditable(false);
    
      String description = getEditor().getDataTable().getFormat().getField(getEditor().convertTableToDataTableField(row, column)).toString();

      JScrollPane scrollPane = new JScrollPane(textArea);
      OkCancelDialog.run(getEditor().getOwner(), description, scrollPane, true, false);
      
      return true;
  }

  @Override
  public boolean shouldUseWhiteBackground()
  {
    return true;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Object nv = value;
    
    // Editor options must be a decimal integer, else NumberFormatException; e.g. "10" passes 10 as
    // the limit to truncate, with "..." as the suffix.
    int length = fieldFormat.getEditorOptions() != null ? Integer.parseInt(fieldFormat.getEditorOptions()) : VISIBLE_LENGTH;

    // Non-string values pass through unchanged.
    if (nv instanceof String)
    {
      nv = StringUtils.truncate((String) nv, length, "...");
    }
    
    return super.getTableCellRendererComponent(table, nv, isSelected, hasFocus, row, column);
  }
}
