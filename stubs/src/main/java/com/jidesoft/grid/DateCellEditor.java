// Stand-in for a commercial grid component suite: edits a date cell with a date combo box; the cell
// value is a Date or a Calendar by the data type.
package com.jidesoft.grid;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DateModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class DateCellEditor extends AbstractCellEditor implements TableCellEditor
{
  public static final int DATA_TYPE_CALENDAR = 0;
  public static final int DATA_TYPE_DATE = 1;

  private final DateModel dateModel;
  private final boolean spinnerEditable;
  private DateExComboBox comboBox;
  private int dataType = DATA_TYPE_CALENDAR;
  private boolean timeDisplayed;
  private boolean settingValue;

  public DateCellEditor()
  {
    this(null, false);
  }

  public DateCellEditor(DateModel dateModel, boolean spinnerEditable)
  {
    this.dateModel = dateModel;
    this.spinnerEditable = spinnerEditable;
  }

  protected DateExComboBox createDateComboBox()
  {
    return new DateExComboBox();
  }

  public DateExComboBox getComboBox()
  {
    if (comboBox == null)
    {
      comboBox = createDateComboBox();
      if (dateModel != null)
      {
        comboBox.setDateModel(dateModel);
      }
      comboBox.setTimeDisplayed(timeDisplayed);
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

  public int getDataType()
  {
    return dataType;
  }

  public void setDataType(int dataType)
  {
    this.dataType = dataType;
  }

  public boolean isTimeDisplayed()
  {
    return timeDisplayed;
  }

  public void setTimeDisplayed(boolean timeDisplayed)
  {
    this.timeDisplayed = timeDisplayed;
    if (comboBox != null)
    {
      comboBox.setTimeDisplayed(timeDisplayed);
    }
  }

  public boolean isSpinnerEditable()
  {
    return spinnerEditable;
  }

  public Object getCellEditorValue()
  {
    return dataType == DATA_TYPE_DATE ? getComboBox().getDate() : getComboBox().getCalendar();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    DateExComboBox cb = getComboBox();
    settingValue = true;
    try
    {
      if (value instanceof Calendar)
      {
        cb.setDate(((Calendar) value).getTime());
      }
      else
      {
        cb.setDate(value instanceof Date ? (Date) value : null);
      }
    }
    finally
    {
      settingValue = false;
    }
    return cb;
  }
}
