// Stand-in for a commercial grid component suite: edits a number cell with a spinner.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class SpinnerCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private final JSpinner spinner = new JSpinner();
  private boolean customized;

  public JSpinner getSpinner()
  {
    return spinner;
  }

  /**
   * Adjusts the spinner before its first use; subclasses may add to it.
   */
  protected void customizeSpinner()
  {
    spinner.setBorder(null);
  }

  public Object getCellEditorValue()
  {
    try
    {
      spinner.commitEdit();
    }
    catch (java.text.ParseException ex)
    {
      // the last valid value stays
    }
    return spinner.getValue();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    if (!customized)
    {
      customized = true;
      customizeSpinner();
    }
    if (value != null)
    {
      try
      {
        spinner.setValue(value);
      }
      catch (IllegalArgumentException ex)
      {
        // a value the model refuses leaves the spinner as it is
      }
    }
    return spinner;
  }
}
