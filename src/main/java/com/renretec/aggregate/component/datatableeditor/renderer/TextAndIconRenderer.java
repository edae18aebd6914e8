/*
 * Base for renderers that turn a cell value into text and an icon through two abstract hooks,
 * which are called only for non-null values.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer that shows a cell value by a text and an icon both made from the value.
 */
public abstract class TextAndIconRenderer extends DefaultTableCellRenderer
{
  public abstract Icon getIcon(Object value);
  
  public abstract String getText(Object value);
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // The superclass call applies selection colours and the default text first; the hooks then
    // overwrite the text.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    setBorder(GenericRenderer.BORDER);
    
    if (value != null)
    {
      setText(getText(value));
      setIcon(getIcon(value));
    }
    else
    {
      // A null value keeps the empty default text but must clear the icon, which would otherwise
      // remain from the previous cell.
      setIcon(null);
    }
    
    return this;
  }
}
