// Stand-in for a commercial grid component suite: header popup items that select all cells or none.
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class SelectTablePopupMenuCustomizer extends AbstractPopupMenuCustomizer
{
  public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn)
  {
    final JTable table = header.getTable();
    if (table == null)
    {
      return;
    }
    if (popup.getComponentCount() > 0)
    {
      popup.addSeparator();
    }
    addItem(popup, "TableColumnChooser.selectAll", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        table.selectAll();
      }
    });
    addItem(popup, "TableColumnChooser.selectNone", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        table.clearSelection();
      }
    });
  }
}
