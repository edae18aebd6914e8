// Stand-in for a commercial grid component suite: lists of the distinct values of chosen columns;
// selecting values keeps only the rows holding them.
package com.jidesoft.grid;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class QuickFilterPane extends JPanel
{
  private static final Map<String, String> TEXTS = new HashMap<String, String>();

  static
  {
    TEXTS.put("Search.all", "All");
    TEXTS.put("Search.allItem", "(All)");
  }

  private final TableModel tableModel;
  private final int[] columns;
  private final FilterableTableModel displayTableModel;
  private final Map<Integer, JList<Object>> lists = new HashMap<Integer, JList<Object>>();
  private JTable table;
  private boolean updating;

  public QuickFilterPane(TableModel tableModel, int[] columns)
  {
    super(new GridLayout(1, Math.max(1, columns.length)));
    this.tableModel = tableModel;
    this.columns = columns;
    this.displayTableModel = new FilterableTableModel(tableModel);
    for (final int column : columns)
    {
      final JList<Object> list = new JList<Object>(new DefaultListModel<Object>());
      list.addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          if (!e.getValueIsAdjusting() && !updating)
          {
            displayTableModel.setFiltersApplied(true);
          }
        }
      });
      lists.put(column, list);
      displayTableModel.addFilter(column, new AbstractTableFilter()
      {
        public boolean isValueFiltered(Object value)
        {
          List<Object> selected = list.getSelectedValuesList();
          if (selected.isEmpty() || list.isSelectedIndex(0))
          {
            return false;
          }
          return !selected.contains(value);
        }
      });
      add(new JScrollPane(list));
    }
    tableModel.addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        fillLists();
      }
    });
    fillLists();
    displayTableModel.setFiltersApplied(true);
  }

  private void fillLists()
  {
    updating = true;
    try
    {
      for (int column : columns)
      {
        JList<Object> list = lists.get(column);
        List<Object> selected = new ArrayList<Object>(list.getSelectedValuesList());
        Set<Object> values = new LinkedHashSet<Object>();
        for (int row = 0; row < tableModel.getRowCount(); row++)
        {
          if (column < tableModel.getColumnCount())
          {
            values.add(tableModel.getValueAt(row, column));
          }
        }
        DefaultListModel<Object> lm = (DefaultListModel<Object>) list.getModel();
        lm.clear();
        lm.addElement(getResourceString("Search.allItem"));
        for (Object v : values)
        {
          lm.addElement(v);
        }
        for (Object v : selected)
        {
          int i = lm.indexOf(v);
          if (i != -1)
          {
            list.addSelectionInterval(i, i);
          }
        }
      }
    }
    finally
    {
      updating = false;
    }
  }

  protected String getResourceString(String key)
  {
    String text = TEXTS.get(key);
    return text != null ? text : key;
  }

  public IFilterableTableModel getDisplayTableModel()
  {
    return displayTableModel;
  }

  public TableModel getTableModel()
  {
    return tableModel;
  }

  public JTable getTable()
  {
    return table;
  }

  public void setTable(JTable table)
  {
    this.table = table;
  }
}
