/*
 * Draws a selection-value cell as a vertical column of radio buttons, one per choice of the field,
 * with the button whose label equals the cell value selected. Choices come from the format of the
 * record holding the cell, so records may offer different options. A new panel and ButtonGroup are
 * built on every call, and the group field holds only the latest one.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class SelectionValuesListRenderer implements TableCellRenderer
{
  private final DataTableEditor editor;
  private ButtonGroup group;
  
  public SelectionValuesListRenderer(DataTableEditor editor)
  {
    this.editor = editor;
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    int record = editor.convertTableToDataTableRecord(row, column);
    int field = editor.convertTableToDataTableField(row, column);
    
    FieldFormat fieldFormat = editor.getDataTable().getRecord(record).getFormat().getField(field);
    
    @SuppressWarnings("unchecked")
    Map<Object, String> selectionValues = (Map<Object, String>) fieldFormat.getSelectionValues();
    
    // A field without selection values yields an empty panel, and the fallback below is skipped
    // because the group then has no buttons.
    if (selectionValues == null)
    {
      selectionValues = new LinkedHashMap<Object, String>();
    }
    
    group = new ButtonGroup();
    JPanel panel = new JPanel();
    BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
    panel.setLayout(layout);
    panel.setOpaque(false);
    
    boolean valueFound = false;
    
    for (Map.Entry<Object, String> choice : selectionValues.entrySet())
    {
      // The cell value is matched against each choice's display text.
      boolean choiceSelected = Util.equals(value, choice.getValue());
      
      if (choiceSelected)
      {
        valueFound = true;
      }
      
      JRadioButton button = new JRadioButton(choice.getValue(), choiceSelected);
      button.setOpaque(false);
      // Buttons are greyed out whenever the table reports the cell as not editable.
      button.setEnabled(editor.getTable().isCellEditable(row, column));
      panel.add(button);
      group.add(button);
    }
    
    // If nothing was selected select the first button
    if (valueFound == false && group.getButtonCount() > 0)
    {
      // getElements lists buttons in the order they were added, so this selects the first entry in
      // the map's iteration order.
      group.getElements().nextElement().setSelected(true);
    }
    
    return panel;
  }
}
