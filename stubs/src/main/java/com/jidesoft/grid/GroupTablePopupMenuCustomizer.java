// Stand-in for a commercial grid component suite: header popup items that group, expand, collapse and
// sort the rows of a grouped table.
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class GroupTablePopupMenuCustomizer extends AbstractPopupMenuCustomizer
{
  public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn)
  {
    JTable table = header.getTable();
    if (table == null)
    {
      return;
    }
    TableModel model = table.getModel();
    final DefaultGroupTableModel groupModel = (DefaultGroupTableModel) TableModelWrapperUtils.getActualTableModel(model, DefaultGroupTableModel.class);
    final SortableTreeTableModel sortModel = (SortableTreeTableModel) TableModelWrapperUtils.getActualTableModel(model, SortableTreeTableModel.class);
    final int modelColumn = clickingColumn != -1 ? table.convertColumnIndexToModel(clickingColumn) : -1;

    if (popup.getComponentCount() > 0)
    {
      popup.addSeparator();
    }
    if (groupModel != null && groupModel == model)
    {
      if (modelColumn != -1)
      {
        final int actual = groupModel.getActualColumnAt(modelColumn);
        addItem(popup, "GroupTable.group", new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            groupModel.addGroupColumn(actual);
            groupModel.groupAndRefresh();
          }
        });
      }
      if (groupModel.hasGroupColumns())
      {
        addItem(popup, "GroupTable.ungroup", new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            groupModel.clearGroupColumns();
            groupModel.groupAndRefresh();
          }
        });
        addItem(popup, "GroupTable.expandAll", new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            groupModel.expandAll();
          }
        });
        addItem(popup, "GroupTable.collapseAll", new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            groupModel.collapseAll();
          }
        });
      }
    }
    if (sortModel != null && sortModel == model && modelColumn != -1)
    {
      addItem(popup, "Sort.ascending", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          sortModel.sortColumn(modelColumn, true, true);
        }
      });
      addItem(popup, "Sort.descending", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          sortModel.sortColumn(modelColumn, true, false);
        }
      });
    }
  }
}
