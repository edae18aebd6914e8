/*
 * Applies a widget property change to a data table editor: "dataTable" repaints it, "enabled"
 * makes it read-only exactly when the widget is disabled, and any other property name is ignored.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

public class DataTableEditorHelper
{
  public static void dataTableEditorPropertyChanged(WDataTableEditorContext dteContext, String prop, DataTableEditor dataTableEditor)
  { 
    if (prop.equals("dataTable"))
    {
      dataTableEditor.repaint();
    }
    else if (prop.equals("enabled"))
    {
      dataTableEditor.setReadOnly(!((WDataTableEditor) dteContext.getComponent()).isEnabled());
    }
  }
}
