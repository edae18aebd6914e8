/*
 * Renders boolean cells with a single check box that paints every cell, so each call must reset
 * the colours and the state it sets.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a boolean cell as a check box; a null value as an unchecked one.
 */
public class BooleanRenderer extends JCheckBox implements TableCellRenderer
{
  public BooleanRenderer()
  {
    setHorizontalAlignment(SwingConstants.LEFT);
    setBorder(GenericRenderer.BORDER);
    setBorderPainted(true);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // Colours are set on every call because the same instance paints all cells; without the else
    // branch, a row painted after a selected one would keep the selection colours.
    if (isSelected)
    {
      setForeground(table.getSelectionForeground());
      setBackground(table.getSelectionBackground());
    }
    else
    {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }
    
    setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
    
    return this;
  }
}
