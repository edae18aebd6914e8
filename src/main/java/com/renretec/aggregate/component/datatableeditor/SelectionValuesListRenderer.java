package com.renretec.aggregate.component.datatableeditor;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List renderer of a selection values combo box: a value is shown by its description, a value with
 * none (typed into an extendable list) as it is.
 */
public class SelectionValuesListRenderer extends DefaultListCellRenderer
{
  private final Map<?, ?> selectionValues;
  
  public SelectionValuesListRenderer(Map<?, ?> selectionValues)
  {
    this.selectionValues = selectionValues;
  }
  
  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    Object description = value != null && selectionValues != null ? selectionValues.get(value) : null;
    
    return super.getListCellRendererComponent(list, description != null ? description : value, index, isSelected, cellHasFocus);
  }
}
