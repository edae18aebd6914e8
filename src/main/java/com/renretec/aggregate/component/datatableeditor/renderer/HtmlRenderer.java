/*
 * Shows HTML field values in the data table editor. Cells show the raw text cut to a set length,
 * drawn by GenericRenderer. Activating a cell opens the full value, rendered as HTML, in a modal
 * dialog. activate reads the value straight from the editor's table, not from renderer arguments.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;

public class HtmlRenderer extends GenericRenderer implements ActiveRenderer
{
  /**
   * Number of characters kept in a cell when the field format has no editor options.
   */
  private static final int VISIBLE_LENGTH = 30;
  
  private final FieldFormat fieldFormat;
  
  public HtmlRenderer(DataTableEditor dataTableEditor, FieldFormat fieldFormat)
  {
    super(dataTableEditor);
    
    this.fieldFormat = fieldFormat;
  }
  
  @Override
  public boolean activate(int row, int column)
  {
    Object value = getEditor().getTable().getValueAt(row, column);
    
    if (value == null)
    {
      value = "";
    }
    
    JTextPane textPane = new JTextPane();
    textPane.setContentType("text/html");
    // A null cell value was swapped for an empty string above, so toString never sees null and the
    // dialog simply opens blank.
    textPane.setText(value.toString());
    textPane.setEnabled(true);
    textPane.setEditable(false);
    textPane.setPreferredSize(new Dimension(800, 600));
    
    // The dialog title is the toString of the format of the data table field mapped from this
    // table cell.
    String description = getEditor().getDataTable().getFormat().getField(getEditor().convertTableToDataTableField(row, column)).toString();
    
    JScrollPane jScrollPane = new JScrollPane(textPane);
    
    OkCancelDialog.run(getEditor().getOwner(), description, jScrollPane, true, false);
    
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
    Object cellValue = value;
    
    // Editor options, when present, must be a decimal integer, otherwise Integer.parseInt throws
    // NumberFormatException; for example options "10" gives a limit of 10 instead of 30.
    int visibleLength = fieldFormat.getEditorOptions() != null ? Integer.parseInt(fieldFormat.getEditorOptions()) : VISIBLE_LENGTH;
    
    if (cellValue instanceof String)
    {
      // Only String values are truncated; other types are drawn unchanged.
      cellValue = StringUtils.truncate((String) cellValue, visibleLength, "...");
    }
    
    return super.getTableCellRendererComponent(table, cellValue, isSelected, hasFocus, row, column);
  }
  
  @Override
  public List<JMenuItem> getContextMenuItems(int row, int column)
  {
    return null;
  }
  
  @Override
  public String getPresentation(int row, int column)
  {
    return null;
  }
}
