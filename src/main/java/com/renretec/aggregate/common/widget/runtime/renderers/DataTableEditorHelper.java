/*
 * Applies a changed property of a data table editor component to its Swing editor. A new data
 * table triggers a repaint, read-only mirrors the disabled state, and toolbar visibility follows
 * the component; other properties are ignored.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

public class DataTableEditorHelper
{
	
	public static void dataTableEditorPropertyChanged(WDataTableEditorContext dteContext, String prop, final DataTableEditor dataTableEditor)
	{
		if (prop.equals("dataTable"))
		{
			dataTableEditor.repaint();
		}
		else if (prop.equals("enabled"))
		{
			dataTableEditor.setReadOnly(!dteContext.getComponent().isEnabled());
		}
		else if (prop.equals("toolbar"))
		{
			dataTableEditor.setToolbarVisible(dteContext.getComponent().isToolbar());
		}
	}
	
}
