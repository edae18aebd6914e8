/*
 * Renders event table cells as labels: it looks up the row's event through the table model, lets
 * subclasses adjust the label, then sets the text and icon that subclasses supply.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.event.EventInfo;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class TextAndIconRenderer extends DefaultTableCellRenderer
{
  public abstract Icon getIcon(EventInfo ei);
  
  public String getText(EventInfo ei, Object value)
  {
    return value != null ? value.toString() : Pres.get().getString("dteNullCell"); 
  }
  
  protected void modifyLabel(JLabel label, EventInfo ei)
  {    
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    EventsTable et = (EventsTable)table;
    
    // Converts the view row to a model index so that a sorted or filtered table still finds the
    // event for that row.
    EventInfo ei = et.getEventsTableModel().getEventInfo(et.convertRowIndexToModel(row));
    
    modifyLabel(label, ei);
    
    // With no event, the label keeps the text set by the superclass.
    if (ei != null)
    {
      label.setText(getText(ei, value));
      label.setIcon(getIcon(ei));
    }
    
    return label;
  }
}
