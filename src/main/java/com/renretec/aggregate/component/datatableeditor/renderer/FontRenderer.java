/*
 * Draws each font name cell in the font it names, keeping the style and size of the table's font.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

/**
 * Shows a font name cell written in that font.
 */
public class FontRenderer extends GenericRenderer
{
  public FontRenderer(DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    Font base = table.getFont();
    // A null value restores the table's font, so a font set for an earlier cell does not remain.
    // An unknown name still yields a Font, with a default family.
    c.setFont(value != null ? new Font(value.toString(), base.getStyle(), base.getSize()) : base);
    
    return c;
  }
}
