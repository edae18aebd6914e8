/*
 * Edits floating-point cells as text, formatting the stored value through the float renderer with
 * a pattern of at most six fraction digits, while parsing and checking stay in GenericEditor.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.renderer.FloatRenderer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FloatEditor extends GenericEditor {
    private NumberFormat formatter;

    public FloatEditor(DataTableEditor parent) {
        super(parent, false);
    }

    @Override
    protected Object convertValue(Object value) {
        // Created on first use and then reused for every cell this editor shows.
        if (formatter == null) {
            formatter = new DecimalFormat("############.######");
        }

        return FloatRenderer.floatToString(formatter, value);
    }

}
