/*
 * Column header for the editor's table that, in horizontal mode, shows an HTML tooltip describing
 * the data table field under the mouse, and wraps every default renderer in a HeaderRenderer.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.grid.GroupTableHeader;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.renderer.HeaderRenderer;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableCellRenderer;

final class EditorTableHeader extends GroupTableHeader {
  
  private final EditorTable table;
  
  EditorTableHeader(EditorTable table) {
    super(table);
    this.table = table;
  }
  
  @Override
  public String getToolTipText(MouseEvent e) {
    if (!table.getEditor().getModel().isVerticalMode()) {
      Point p = e.getPoint();
      // The header column at the mouse is mapped to its model index and then to the table's view
      // column, and from there to a data table field using row 0, since in horizontal mode each
      // column holds one field.
      int index = this.getColumnModel().getColumnIndexAtX(p.x);
      
      if (index == -1) {
        return super.getToolTipText(e);
      }
      
      int outerModelColumn = this.getColumnModel().getColumn(index).getModelIndex();
      int tableColumn = table.convertColumnIndexToView(outerModelColumn);
      int dtField = table.getEditor().convertTableToDataTableField(0, tableColumn);
      
      if (dtField != -1) {
        
        FieldFormat ff = table.getEditor().getDataTable().getFormat().getField(dtField);
        
        // The description is HTML-escaped before being wrapped at 100 characters with <br>, so
        // markup in it shows literally; the leading <html> makes Swing render the breaks and bold
        // labels.
        String tooltip = StringUtils.wrapText(StringUtils.escapeHtml(table.getToolTipText(ff)), 100, "<br>");
        tooltip += "<br><b>" + Cres.get().getString("name") + "</b>: " + ff.getName();
        tooltip += "<br><b>" + Cres.get().getString("type") + "</b>: " + ff.getTypeName();
        
        return "<html>" + tooltip;
      }
    }
    return super.getToolTipText(e);
  }
  
  @Override
  public void setDefaultRenderer(TableCellRenderer defaultRenderer) {
    super.setDefaultRenderer(new HeaderRenderer(defaultRenderer));
  }
}
