// Stand-in for a commercial grid component suite: header popup items that size the columns to their content.
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class AutoResizePopupMenuCustomizer extends AbstractPopupMenuCustomizer
{
  public void customizePopupMenu(JTableHeader header, JPopupMenu popup, final int clickingColumn)
  {
    final JTable table = header.getTable();
    if (table == null)
    {
      return;
    }
    if (clickingColumn != -1)
    {
      addItem(popup, "TableColumnChooser.autoResize", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          TableUtils.autoResizeColumn(table, clickingColumn);
        }
      });
    }
    addItem(popup, "TableColumnChooser.autoResizeAll", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TableUtils.autoResizeAllColumns(table);
      }
    });
  }
}
