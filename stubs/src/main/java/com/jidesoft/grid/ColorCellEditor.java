// Stand-in for a commercial grid component suite: edits a colour cell with a colour combo box.
package com.jidesoft.grid;

import com.jidesoft.combobox.ColorExComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ColorCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private ColorExComboBox comboBox;
  private boolean settingValue;

  protected ColorExComboBox createColorComboBox()
  {
    return new ColorExComboBox();
  }

  public ColorExComboBox getComboBox()
  {
    if (comboBox == null)
    {
      comboBox = createColorComboBox();
      comboBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (!settingValue)
          {
            stopCellEditing();
          }
        }
      });
    }
    return comboBox;
  }

  public Object getCellEditorValue()
  {
    return getComboBox().getSelectedColor();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    ColorExComboBox cb = getComboBox();
    settingValue = true;
    try
    {
      cb.setSelectedColor(value instanceof Color ? (Color) value : null);
    }
    finally
    {
      settingValue = false;
    }
    return cb;
  }
}
