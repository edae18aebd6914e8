/*
 * Shows a Data cell as its bytes decoded as UTF-8 text, cut to at most 50 characters, then hands
 * that string to GenericRenderer to draw.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JTable;

public class HexRenderer extends GenericRenderer
{
  private static final int MAX_LENGTH = 50;

  public HexRenderer(final DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
      // The cell value must be a Data instance or null; any other type throws ClassCastException
      // here.
      Data data = (Data) value;
      
      String dataString = data != null && data.getData() != null ? new String(data.getData(), StringUtils.UTF8_CHARSET) : "";
      
      // Example: a 70-character decoding keeps characters 0 to 49, and no ellipsis is added.
      if (dataString.length() > MAX_LENGTH)
      {
          dataString = dataString.substring(0, MAX_LENGTH);
      }
      
      return super.getTableCellRendererComponent(table, dataString, isSelected, hasFocus, row, column);
  }
}
