/*
 * Edits a table cell by showing its field's selection values as a vertical column of radio
 * buttons. Each call to getTableCellEditorComponent builds a new panel and button group, and
 * stores the cell's incoming value in currentValue. A button click replaces currentValue with that
 * button's key, which getCellEditorValue then returns.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class SelectionValuesListEditor extends AbstractCellEditor implements TableCellEditor
{
  private final DataTableEditor editor;
  
  private ButtonGroup group;
  
  private Object currentValue;
  
  public SelectionValuesListEditor(DataTableEditor editor)
  {
    this.editor = editor;
  }
  
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // Maps the view cell to the record and field of the data table, whose field format supplies
    // the choices.
    int record = editor.convertTableToDataTableRecord(row, column);
    int field = editor.convertTableToDataTableField(row, column);
    
    FieldFormat ff = editor.getDataTable().getRecord(record).getFormat().getField(field);
    
    Map<Object, String> selVals = ff.getSelectionValues();
    
    // A field with no selection values gets an empty map, so the panel has no buttons.
    if (selVals == null)
    {
      selVals = new LinkedHashMap<Object, String>();
    }
    
    currentValue = value;
    
    group = new ButtonGroup();
    
    JPanel panel = new JPanel();
    
    BoxLayout bl = new BoxLayout(panel, BoxLayout.Y_AXIS);
    panel.setLayout(bl);
    
    boolean found = false;
    
    for (final Map.Entry<Object, String> entry : selVals.entrySet())
    {
      // The button whose key matches the incoming value under Util.equals starts selected.
      boolean active = Util.equals(value, entry.getKey());
      
      if (active)
      {
        found = true;
      }
      
      JRadioButton rb = new JRadioButton(entry.getValue(), active);
      
      rb.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Each listener captures its own entry, so a click stores that entry's key and not its
          // label.
          currentValue = entry.getKey();
        }
      });
      
      panel.add(rb);
      group.add(rb);
    }
    
    if (!found && group.getButtonCount() > 0)
    {
      // setSelected fires no ActionEvent, so currentValue keeps the incoming value until the user
      // clicks a button.
      group.getElements().nextElement().setSelected(true);
    }
    
    return panel;
  }
  
  @Override
  public Object getCellEditorValue()
  {
    return currentValue;
  }
}
