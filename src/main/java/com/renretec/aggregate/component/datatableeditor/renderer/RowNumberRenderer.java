/*
 * Draws the record number column with header colouring and centred text. It passes hasFocus as
 * false, so the focus cue is never requested for this column.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renders the record number column like a row header.
 */
public class RowNumberRenderer extends GenericRenderer
{
  /**
   * Taken once, when the class loads, from the look and feel; a light grey is used when the
   * UIManager has no TableHeader.background.
   */
  private static final Color HEADER_BACKGROUND = UIManager.getColor("TableHeader.background") != null ? UIManager.getColor("TableHeader.background") : new Color(238, 238, 238);
  
  public RowNumberRenderer(DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    
    setHorizontalAlignment(SwingConstants.CENTER);
    
    // Selected rows keep the background the base renderer set, so the whole row stays highlighted.
    if (!isSelected)
    {
      c.setBackground(HEADER_BACKGROUND);
    }
    
    return c;
  }
}
