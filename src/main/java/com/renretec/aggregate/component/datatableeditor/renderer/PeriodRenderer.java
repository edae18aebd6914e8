/*
 * Shows a numeric period cell as a time string from a TimeUnitsManager configured by the column's
 * editor options, then lets GenericRenderer draw that string.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JTable;

public class PeriodRenderer extends GenericRenderer
{
  private TimeUnitsManager timeUnitsManager;
  
  public PeriodRenderer(final DataTableEditor editor, final String editorOptions)
  {
    super(editor);
    
    timeUnitsManager = new TimeUnitsManager(editorOptions);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // The value's string form must parse as a long, or NumberFormatException is thrown; null is
    // treated as a period of 0.
    long newPeriod = value != null ? Long.parseLong(value.toString()) : 0;
    
    return super.getTableCellRendererComponent(table, timeUnitsManager.createTimeString(newPeriod), isSelected, hasFocus, row, column);
  }
}
