/*
 * Numeric cells are drawn exactly as GenericRenderer draws them, with nothing added here.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

public class NumberRenderer extends GenericRenderer
{
    public NumberRenderer(DataTableEditor editor)
    {
        super(editor);
    }
}
