// Stand-in for a commercial grid component suite: header popup items that hide and show columns.
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class TableColumnChooserPopupMenuCustomizer extends AbstractPopupMenuCustomizer
{
  private static final String HIDDEN_COLUMNS = "TableColumnChooser.hiddenColumns";

  @SuppressWarnings("unchecked")
  static List<TableColumn> getHiddenColumns(JTable table)
  {
    List<TableColumn> hidden = (List<TableColumn>) table.getClientProperty(HIDDEN_COLUMNS);
    if (hidden == null)
    {
      hidden = new ArrayList<TableColumn>();
      table.putClientProperty(HIDDEN_COLUMNS, hidden);
    }
    return hidden;
  }

  public static void hideColumn(JTable table, int viewColumn)
  {
    if (table.getColumnCount() <= 1)
    {
      return;
    }
    TableColumn tc = table.getColumnModel().getColumn(viewColumn);
    table.getColumnModel().removeColumn(tc);
    getHiddenColumns(table).add(tc);
  }

  public static void showColumn(JTable table, TableColumn tc)
  {
    if (getHiddenColumns(table).remove(tc))
    {
      table.getColumnModel().addColumn(tc);
      int target = 0;
      for (int i = 0; i < table.getColumnCount() - 1; i++)
      {
        if (table.getColumnModel().getColumn(i).getModelIndex() < tc.getModelIndex())
        {
          target = i + 1;
        }
      }
      table.getColumnModel().moveColumn(table.getColumnCount() - 1, target);
    }
  }

  public static void showAllColumns(JTable table)
  {
    for (TableColumn tc : new ArrayList<TableColumn>(getHiddenColumns(table)))
    {
      showColumn(table, tc);
    }
  }

  public void customizePopupMenu(JTableHeader header, JPopupMenu popup, final int clickingColumn)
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
    if (clickingColumn != -1 && table.getColumnCount() > 1)
    {
      addItem(popup, "TableColumnChooser.hide", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          hideColumn(table, clickingColumn);
        }
      });
    }
    final List<TableColumn> hidden = getHiddenColumns(table);
    if (!hidden.isEmpty())
    {
      addItem(popup, "TableColumnChooser.otherColumns", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          showAllColumns(table);
        }
      });
    }
    addItem(popup, "TableColumnChooser.resetColumns", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        hidden.clear();
        table.createDefaultColumnsFromModel();
      }
    });
    JMenu more = new JMenu(getResourceString("TableColumnChooser.more"));
    List<TableColumn> all = new ArrayList<TableColumn>();
    for (int i = 0; i < table.getColumnCount(); i++)
    {
      all.add(table.getColumnModel().getColumn(i));
    }
    all.addAll(hidden);
    for (final TableColumn tc : all)
    {
      final boolean shown = !hidden.contains(tc);
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(tc.getHeaderValue()), shown);
      item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (shown)
          {
            int view = table.convertColumnIndexToView(tc.getModelIndex());
            if (view != -1)
            {
              hideColumn(table, view);
            }
          }
          else
          {
            showColumn(table, tc);
          }
        }
      });
      more.add(item);
    }
    popup.add(more);
  }
}
