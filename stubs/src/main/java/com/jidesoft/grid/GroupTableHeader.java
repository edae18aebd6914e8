// Stand-in for a commercial grid component suite: a table header that sorts the table's sortable
// model on a click and marks the sorted columns with an arrow.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class GroupTableHeader extends JTableHeader
{
  private boolean showSortArrow = true;
  private boolean acceptTextInput;
  private boolean allowMultipleValues;
  private boolean autoFilterEnabled;
  private boolean rolloverEnabled;
  private boolean showFilterIcon;
  private boolean showFilterName;
  private boolean useNativeHeaderRenderer;
  private boolean groupHeaderEnabled;

  public GroupTableHeader(JTable table)
  {
    super(table.getColumnModel());
    setTable(table);
    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1 || getResizingColumn() != null)
        {
          return;
        }
        SortableTreeTableModel model = getSortableModel();
        int view = columnAtPoint(e.getPoint());
        if (model != null && view != -1)
        {
          if (getTable().isEditing())
          {
            getTable().getCellEditor().stopCellEditing();
          }
          model.toggleSortOrder(getTable().convertColumnIndexToModel(view), !e.isControlDown());
          repaint();
        }
      }
    });
  }

  /**
   * The sortable model the table shows directly, or null.
   */
  private SortableTreeTableModel getSortableModel()
  {
    JTable t = getTable();
    TableModel m = t != null ? t.getModel() : null;
    return m instanceof SortableTreeTableModel ? (SortableTreeTableModel) m : null;
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    SortableTreeTableModel model = getSortableModel();
    if (!showSortArrow || model == null || model.getSortingColumns().isEmpty())
    {
      return;
    }
    for (int view = 0; view < getColumnModel().getColumnCount(); view++)
    {
      int col = getTable().convertColumnIndexToModel(view);
      if (!model.isColumnSorted(col))
      {
        continue;
      }
      Rectangle r = getHeaderRect(view);
      int x = r.x + r.width - 12;
      int y = r.y + r.height / 2;
      g.setColor(Color.GRAY);
      if (model.isColumnAscending(col))
      {
        g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y + 2, y + 2, y - 3 }, 3);
      }
      else
      {
        g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y - 3, y - 3, y + 2 }, 3);
      }
    }
  }

  public boolean isShowSortArrow()
  {
    return showSortArrow;
  }

  public void setShowSortArrow(boolean showSortArrow)
  {
    this.showSortArrow = showSortArrow;
  }

  public boolean isAcceptTextInput()
  {
    return acceptTextInput;
  }

  public void setAcceptTextInput(boolean acceptTextInput)
  {
    this.acceptTextInput = acceptTextInput;
  }

  public boolean isAllowMultipleValues()
  {
    return allowMultipleValues;
  }

  public void setAllowMultipleValues(boolean allowMultipleValues)
  {
    this.allowMultipleValues = allowMultipleValues;
  }

  public boolean isAutoFilterEnabled()
  {
    return autoFilterEnabled;
  }

  public void setAutoFilterEnabled(boolean autoFilterEnabled)
  {
    this.autoFilterEnabled = autoFilterEnabled;
  }

  public boolean isRolloverEnabled()
  {
    return rolloverEnabled;
  }

  public void setRolloverEnabled(boolean rolloverEnabled)
  {
    this.rolloverEnabled = rolloverEnabled;
  }

  public boolean isShowFilterIcon()
  {
    return showFilterIcon;
  }

  public void setShowFilterIcon(boolean showFilterIcon)
  {
    this.showFilterIcon = showFilterIcon;
  }

  public boolean isShowFilterName()
  {
    return showFilterName;
  }

  public void setShowFilterName(boolean showFilterName)
  {
    this.showFilterName = showFilterName;
  }

  public boolean isUseNativeHeaderRenderer()
  {
    return useNativeHeaderRenderer;
  }

  public void setUseNativeHeaderRenderer(boolean useNativeHeaderRenderer)
  {
    this.useNativeHeaderRenderer = useNativeHeaderRenderer;
  }

  public boolean isGroupHeaderEnabled()
  {
    return groupHeaderEnabled;
  }

  public void setGroupHeaderEnabled(boolean groupHeaderEnabled)
  {
    this.groupHeaderEnabled = groupHeaderEnabled;
  }
}
