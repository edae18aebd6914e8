// Stand-in for a commercial grid component suite: a table over a grouped, sortable model, with group
// header rows that expand and collapse on a click, per-cell renderer and editor lookup, and row
// heights that follow the renderers.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class GroupTable extends JTable
{
  private Icon expandedIcon;
  private Icon collapsedIcon;
  private boolean showLeafNodeTreeLines;
  private boolean showTreeLines;
  private Color treeLineColor;
  private boolean autoSelectTextWhenStartsEditing;
  private boolean autoStartCellEditing = true;
  private boolean respectRenderPreferredHeight;
  private boolean calculateRowHeightsOnWidthChange;
  private boolean keepRowHeights;
  private boolean variousRowHeights;
  private boolean rowAutoResizes;
  private int editorAutoCompletionMode;
  private int indent = 16;
  private boolean rowHeightsPending;

  private final TableCellRenderer groupRowRenderer = new DefaultTableCellRenderer()
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Object r = getRowAt(row);
      String text = "";
      if (column == 0 && r instanceof DefaultGroupRow)
      {
        String converted = ObjectConverterManager.toString(r, DefaultGroupRow.class);
        text = converted != null ? converted : r.toString();
      }
      super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
      setFont(getFont().deriveFont(java.awt.Font.BOLD));
      if (column == 0 && r instanceof DefaultGroupRow)
      {
        DefaultGroupRow gr = (DefaultGroupRow) r;
        setIcon(gr.isExpanded() ? expandedIcon : collapsedIcon);
        setBorder(BorderFactory.createEmptyBorder(0, indent * (gr.getNumberOfConditions() - 1), 0, 0));
      }
      else
      {
        setIcon(null);
      }
      return this;
    }
  };

  public GroupTable(TableModel model)
  {
    super(model);
    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (!SwingUtilities.isLeftMouseButton(e))
        {
          return;
        }
        int row = rowAtPoint(e.getPoint());
        Object r = getRowAt(row);
        if (r instanceof DefaultGroupRow)
        {
          DefaultGroupRow gr = (DefaultGroupRow) r;
          gr.getTreeTableModel().expandRow(gr, !gr.isExpanded());
        }
      }
    });
  }

  @Override
  protected JTableHeader createDefaultTableHeader()
  {
    return new GroupTableHeader(this);
  }

  /**
   * The row object of the table model at a view row: a group row, or null for a plain row.
   */
  public Object getRowAt(int row)
  {
    if (row < 0 || row >= getRowCount())
    {
      return null;
    }
    TableModel m = getModel();
    if (m instanceof AbstractTableModelWrapper)
    {
      Object r = ((AbstractTableModelWrapper) m).getRowAt(convertRowIndexToModel(row));
      return r instanceof DefaultGroupRow ? r : null;
    }
    return null;
  }

  public boolean isGroupRow(int row)
  {
    return getRowAt(row) instanceof DefaultGroupRow;
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    return getActualCellRenderer(row, column);
  }

  /**
   * Renderer of a cell: the group row renderer, else the column's, else the default for the cell's class.
   */
  public TableCellRenderer getActualCellRenderer(int row, int column)
  {
    if (isGroupRow(row))
    {
      return groupRowRenderer;
    }
    TableColumn tc = getColumnModel().getColumn(column);
    TableCellRenderer r = tc.getCellRenderer();
    return r != null ? r : getDefaultRenderer(getCellClassAt(row, column));
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column)
  {
    TableColumn tc = getColumnModel().getColumn(column);
    TableCellEditor e = tc.getCellEditor();
    return e != null ? e : getDefaultEditor(getCellClassAt(row, column));
  }

  /**
   * Class of a cell's value, which decides its default renderer and editor.
   */
  public Class<?> getCellClassAt(int row, int column)
  {
    return getColumnClass(column);
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    return !isGroupRow(row) && super.isCellEditable(row, column);
  }

  @Override
  public boolean editCellAt(int row, int column, EventObject e)
  {
    if (!autoStartCellEditing && e instanceof java.awt.event.KeyEvent)
    {
      return false;
    }
    boolean res = super.editCellAt(row, column, e);
    if (res && autoSelectTextWhenStartsEditing)
    {
      Component c = getEditorComponent();
      if (c instanceof JTextComponent)
      {
        ((JTextComponent) c).selectAll();
      }
    }
    return res;
  }

  @Override
  public void tableChanged(TableModelEvent e)
  {
    super.tableChanged(e);
    if (rowAutoResizes || variousRowHeights && !keepRowHeights)
    {
      scheduleRowHeights();
    }
  }

  @Override
  public void doLayout()
  {
    super.doLayout();
    if (calculateRowHeightsOnWidthChange && rowAutoResizes)
    {
      scheduleRowHeights();
    }
  }

  private void scheduleRowHeights()
  {
    if (rowHeightsPending)
    {
      return;
    }
    rowHeightsPending = true;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        rowHeightsPending = false;
        calculateRowHeights();
      }
    });
  }

  /**
   * Sets each row to the tallest preferred height of its cells (never below the default height).
   */
  public void calculateRowHeights()
  {
    if (!respectRenderPreferredHeight && !variousRowHeights)
    {
      return;
    }
    int base = getRowHeight();
    for (int row = 0; row < getRowCount(); row++)
    {
      int h = base;
      for (int col = 0; col < getColumnCount(); col++)
      {
        try
        {
          Component c = prepareRenderer(getCellRenderer(row, col), row, col);
          h = Math.max(h, c.getPreferredSize().height);
        }
        catch (RuntimeException ex)
        {
          // a cell that cannot be rendered keeps the default height
        }
      }
      if (h != getRowHeight(row))
      {
        setRowHeight(row, h);
      }
    }
  }

  public Icon getExpandedIcon()
  {
    return expandedIcon;
  }

  public void setExpandedIcon(Icon expandedIcon)
  {
    this.expandedIcon = expandedIcon;
  }

  public Icon getCollapsedIcon()
  {
    return collapsedIcon;
  }

  public void setCollapsedIcon(Icon collapsedIcon)
  {
    this.collapsedIcon = collapsedIcon;
  }

  public boolean isShowLeafNodeTreeLines()
  {
    return showLeafNodeTreeLines;
  }

  public void setShowLeafNodeTreeLines(boolean showLeafNodeTreeLines)
  {
    this.showLeafNodeTreeLines = showLeafNodeTreeLines;
  }

  public boolean isShowTreeLines()
  {
    return showTreeLines;
  }

  /**
   * This stub only stores the flag, and the colour and leaf-node settings beside it are likewise
   * never read, so no tree lines are painted; the library's table draws tree lines when this flag
   * is set.
   */
  public void setShowTreeLines(boolean showTreeLines)
  {
    this.showTreeLines = showTreeLines;
  }

  public Color getTreeLineColor()
  {
    return treeLineColor;
  }

  public void setTreeLineColor(Color treeLineColor)
  {
    this.treeLineColor = treeLineColor;
  }

  public boolean isAutoSelectTextWhenStartsEditing()
  {
    return autoSelectTextWhenStartsEditing;
  }

  public void setAutoSelectTextWhenStartsEditing(boolean b)
  {
    this.autoSelectTextWhenStartsEditing = b;
  }

  public boolean isAutoStartCellEditing()
  {
    return autoStartCellEditing;
  }

  public void setAutoStartCellEditing(boolean b)
  {
    this.autoStartCellEditing = b;
  }

  public boolean isRespectRenderPreferredHeight()
  {
    return respectRenderPreferredHeight;
  }

  public void setRespectRenderPreferredHeight(boolean b)
  {
    this.respectRenderPreferredHeight = b;
  }

  public boolean isCalculateRowHeightsOnWidthChange()
  {
    return calculateRowHeightsOnWidthChange;
  }

  public void setCalculateRowHeightsOnWidthChange(boolean b)
  {
    this.calculateRowHeightsOnWidthChange = b;
  }

  public boolean isKeepRowHeights()
  {
    return keepRowHeights;
  }

  public void setKeepRowHeights(boolean b)
  {
    this.keepRowHeights = b;
  }

  public boolean isVariousRowHeights()
  {
    return variousRowHeights;
  }

  public void setVariousRowHeights(boolean b)
  {
    this.variousRowHeights = b;
  }

  public boolean isRowAutoResizes()
  {
    return rowAutoResizes;
  }

  public void setRowAutoResizes(boolean b)
  {
    this.rowAutoResizes = b;
  }

  public int getEditorAutoCompletionMode()
  {
    return editorAutoCompletionMode;
  }

  public void setEditorAutoCompletionMode(int mode)
  {
    this.editorAutoCompletionMode = mode;
  }

  public int getIndent()
  {
    return indent;
  }

  public void setIndent(int indent)
  {
    this.indent = indent;
  }
}
