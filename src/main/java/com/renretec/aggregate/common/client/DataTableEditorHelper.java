package com.renretec.aggregate.common.client;

import com.renretec.aggregate.common.datatable.DataTable;

import java.awt.Color;

/**
 * What the table editors of the clients share: the colors of alternate rows and the access to the
 * values shown by an editor.
 */
public class DataTableEditorHelper
{
  public static final Color ROW_BACKGROUND_COLOR1 = Color.WHITE;
  public static final Color ROW_BACKGROUND_COLOR2 = new Color(240, 244, 250);
  
  /**
   * The table of an editor and the way to change a cell of it, so that the editor shows the change.
   */
  public interface DTEValueStorage
  {
    public DataTable getDataTable();
    
    public void setValue(int record, String field, Object value);
  }
}
