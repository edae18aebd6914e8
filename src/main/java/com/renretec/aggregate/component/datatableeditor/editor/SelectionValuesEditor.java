/*
 * Edits a cell whose field format lists selection values: each time editing starts, it fills a
 * combo box with that field's keys and selects the record's current value. The box accepts typed
 * entries only when the format allows extending the values, and its width is capped at 300 pixels.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.SelectionValuesListRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class SelectionValuesEditor extends DefaultCellEditor {
    private final DataTableEditor editor;

    public SelectionValuesEditor(DataTableEditor editor)
    {
        // Focus-lost events are dropped before the combo box's own handling; every other focus
        // event passes through.
        super(new JComboBox() {
            protected void processFocusEvent(FocusEvent e) {
                if (e.getID() != FocusEvent.FOCUS_LOST) {
                    super.processFocusEvent(e);
                }
            }
        });
        this.editor = editor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JComboBox cbEditor = (JComboBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);

        int record = editor.convertTableToDataTableRecord(row, column);
        int field = editor.convertTableToDataTableField(row, column);

        // A cell that maps to no record or field (-1) keeps the combo box as DefaultCellEditor set
        // it up.
        if (record != -1 && field != -1) {
            FieldFormat ff = editor.getDataTable().getRecord(record).getFormat().getField(field);
            Map selVals = ff.getSelectionValues();

            if (selVals == null) {
                return cbEditor;  // Just in case.
            }

            // Passes the whole selection values map to the list renderer used for the items.
            cbEditor.setRenderer(new SelectionValuesListRenderer(selVals));
            cbEditor.setEditable(ff.isExtendableSelectionValues());
            // Cleared first because the same combo box is reused for every cell and field this
            // editor opens.
            cbEditor.removeAllItems();

            for (Object val : ff.getSelectionValues().keySet()) {
                cbEditor.addItem(val);
            }

            // Selected after the items are added, taking the value from the record itself rather
            // than from the passed value.
            cbEditor.setSelectedItem(editor.getDataTable().getRecord(record).getValue(field));

            // Limiting the combo box and its editor to 300 pixels wide.

            ComboBoxEditor cbe = cbEditor.getEditor();
            Component comp = cbe.getEditorComponent();

            cbEditor.setMaximumSize(new Dimension(300, cbEditor.getMaximumSize().height));
            comp.setMaximumSize(new Dimension(300, comp.getMaximumSize().height));

            Dimension ps = cbEditor.getPreferredSize();

            if (ps.width > 300) {
                cbEditor.setPreferredSize(new Dimension(300, ps.height));
            } else {
                // Reset to null when narrow enough, so a cap left from an earlier cell does not
                // stick and the size is computed again.
                cbEditor.setPreferredSize(null);
            }

            return cbEditor;
        }

        return cbEditor;
    }

}
