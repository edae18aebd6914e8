/*
 * Shows text cells cut to 30 characters with a trailing ellipsis and, on activation, opens the
 * full text in a wrapping text area inside an OkCancelDialog titled with the field's description.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class TextRenderer extends GenericRenderer implements ActiveRenderer
{
  private static final int VISIBLE_LENGTH = 30;
  private static final int ROWS = 20;
  private static final int COLUMNS = 100;
  
  public TextRenderer(final DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public boolean shouldUseWhiteBackground()
  {
    return true;
  }
  
  @Override
  public boolean activate(int row, int column, Object value)
  {
    // Null cells open no dialog and report the activation as false.
    if (value == null)
    {
      return false;
    } 
    
    JTextArea textArea = new JTextArea(value.toString(), ROWS, COLUMNS);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // The area is disabled, not just made non-editable, so its text can be neither changed nor
    // selected.
    textArea.setEnabled(false);
      
    // Converts the view cell to the data table field index to find the field format whose string
    // form titles the dialog.
    String description = getEditor().getDataTable().getFormat().getField(getEditor().convertTableToDataTableField(row, column)).toString();
    OkCancelDialog.run(getEditor().getOwner(), description, new JScrollPane(textArea), true, false);
    
    return true;
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Object nv = value;
    if (nv instanceof String) 
    {
      String s = (String) nv;
      String ns = s.substring(0, Math.min(VISIBLE_LENGTH, s.length()));
      
      // Example: a 45-character string shows its first 30 characters plus "..."; a string of
      // exactly 30 shows whole with no ellipsis.
      if (s.length() > VISIBLE_LENGTH) 
      {
        ns = ns + "...";
      }
      nv = ns;
    }
    
    return super.getTableCellRendererComponent(table, nv, isSelected, hasFocus, row, column);
  }
}
