/*
 * Renders date and time values with a Format that the editor's user settings build once from the
 * field's pattern. setValue replaces the default toString text with the formatted value.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.text.Format;

import javax.swing.border.Border;

public class DateTimeRenderer extends GenericRenderer
{
    
    private final Format format;

    public DateTimeRenderer(DataTableEditor editor, String pattern)
    {
        super(editor);
        format = editor.getUserSettings().createDateFormatter(pattern);
    }
    
    @Override
    public void setValue(Object value)
    {
        // Format.format throws IllegalArgumentException for objects it cannot format.
        setText(value != null ? format.format(value) : null);
    }

    @Override
    protected Border getRendererBorder()
    {
        return BORDER;
    }
}
