package com.renretec.aggregate.client.util;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ClientTableUtils {
  
  /**
   * Widens every column to fit its header, cells and, where relevant, editors, plus margin on both
   * sides.
   */
  public static void packColumns(final JTable table, final int margin, final boolean ignoreReadOnlyStatus) {
    for (int c = 0; c < table.getColumnCount(); c++) {
      packColumn(table, c, margin, ignoreReadOnlyStatus);
    }
  }
  
  /**
   * Sets the row height for all rows to the preferred height of the
   * tallest cell in each row.
   */
  public static void packRows(final JTable table, final int margin, final boolean ignoreReadOnlyStatus) {
    // With no rows the end is -1, so nothing is changed.
    packRows(table, 0, table.getRowCount() - 1, margin, ignoreReadOnlyStatus);
  }
  
  /**
   * Sets the column width for the specified column to the preferred width of
   * the widest cell in that column.
   */
  public static void packColumn(final JTable table, final int vColIndex, final int margin, final boolean ignoreReadOnlyStatus) {
    // Assumes the column model is a DefaultTableColumnModel; other models cause a
    // ClassCastException.
    DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
    TableColumn col = colModel.getColumn(vColIndex);
    int width = 0;
    
    // Get width of column header
    TableCellRenderer renderer = col.getHeaderRenderer();
    if (renderer == null && table.getTableHeader() != null) {
      renderer = table.getTableHeader().getDefaultRenderer();
    }
    Component comp = null;
    if (renderer != null) {
      // Header size only counts when a renderer exists; a table without a header starts at width
      // 0.
      comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);
      width = comp.getPreferredSize().width;
    }
    
    // Get maximum width of column data
    for (int r = 0; r < table.getRowCount(); r++) {
      renderer = table.getCellRenderer(r, vColIndex);
      comp = renderer.getTableCellRendererComponent(table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
      width = Math.max(width, comp != null ? comp.getPreferredSize().width : 0);
      if (ignoreReadOnlyStatus || table.getModel().isCellEditable(r, vColIndex)) {
        // Get the editor width
        TableCellEditor editor = table.getCellEditor(r, vColIndex);
        // Editor components can be wider than renderers, e.g. combo boxes with arrow buttons.
        comp = editor.getTableCellEditorComponent(table, table.getValueAt(r, vColIndex), false, r, vColIndex);
        width = Math.max(width, comp != null ? comp.getPreferredSize().width : 0);
      }
      
    }

    // Add margin
    width += 2 * margin;
    // Set the width
    col.setPreferredWidth(width);
  }
  
  /**
   * Sets the row height for the specified rows to the preferred height of the
   * tallest cell in those rows.
   */
  public static void packRows(final JTable table, int start, final int end, final int margin, final boolean ignoreReadOnlyStatus) {
    for (int r = start; r <= end; r++) {
      // Get the preferred height
      int h = getPreferredRowHeight(table, r, margin, ignoreReadOnlyStatus);
      // Set the height
      table.setRowHeight(r, h);
    }
  }
  
  /**
   * Returns the preferred height for the specified row. The result takes in account margins and cell editor height too.
   */
  static int getPreferredRowHeight(final JTable table, final int rowIndex, final int margin, final boolean ignoreReadOnlyStatus) {
    // The table's default row height is the minimum, so rows never shrink below it.
    int height = table.getRowHeight();
    
    // Get maximum height of column data
    for (int c = 0; c < table.getColumnCount(); c++) {
      // Get the cell renderer
      TableCellRenderer renderer = table.getCellRenderer(rowIndex, c);
      // Get the renderer component for the cell
      Component comp = table.prepareRenderer(renderer, rowIndex, c);
      // And its preferred height
      
      int h = (comp != null ? comp.getPreferredSize().height : 0) + 2 * margin;
      height = Math.max(height, h);
      
      // Consider also editor because it's height can exceed renderer's
      if (ignoreReadOnlyStatus || table.getModel().isCellEditable(rowIndex, c)) {
        // Get the cell editor
        TableCellEditor editor = table.getCellEditor(rowIndex, c);
        // Obtain the editor component
        comp = table.prepareEditor(editor, rowIndex, c);
        // Remove the editor after having obtained the editor component
        table.removeEditor();
        
        h = (comp != null ? comp.getPreferredSize().height : 0) + 2 * margin;
        height = Math.max(height, h);
      }
      
    }
    return height;
  }

  /**
   * Keys are model indices and values current widths, in view order.
   */
  public static Map<Integer, Integer> getColumnsWidth(final JTable table) {
    TableColumnModel cm = table.getColumnModel();
    Map<Integer, Integer> cols = new LinkedHashMap<Integer, Integer>();

    for (int i = 0; i < cm.getColumnCount(); i++) {
      cols.put(cm.getColumn(i).getModelIndex(), cm.getColumn(i).getWidth());
    }
    return cols;
  }

  public static void updateColumnsWidth(final JTable table, final Map<Integer, Integer> sizes) {
    TableColumnModel cm = table.getColumnModel();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      TableColumn tc = cm.getColumn(i);

      // The lookup uses the view index, while getColumnsWidth stores model indices; the two agree
      // only when columns are not reordered.
      Integer width = sizes.get(i);
      if (width != null) {
        tc.setWidth(width);
        tc.setPreferredWidth(width);
      }
    }
  }
}
