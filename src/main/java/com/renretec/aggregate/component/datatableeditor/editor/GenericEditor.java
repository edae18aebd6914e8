/*
 * Text cell editor that turns what the user typed into a value of the cell's class and checks it
 * against the field format before editing may end. getTableCellEditorComponent records the cell,
 * colors the text from the format's editor options, finds the class's String constructor and fills
 * the field through the convertValue hook. stopCellEditing then builds and checks the value, which
 * getCellEditorValue returns.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorTable;
import com.renretec.aggregate.component.datatableeditor.EditorUtils;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * GenericEditor creates cell values through a constructor of the cell class taking a single String argument, then
 * checks and converts them using the field format.
 */

public class GenericEditor extends DefaultCellEditor {
    /**
     * Used only to parse a text color from a field's editor options.
     */
    private static final ColorFieldFormat CONVERTER = new ColorFieldFormat("converter");
    /**
     * Parameter list for looking up a constructor that takes one String.
     */
    private final Class[] argTypes = {String.class};
    private Constructor constructor;
    private Object value;
    private final DataTableEditor editor;
    private int row;
    private int column;

    public GenericEditor(DataTableEditor parent, boolean usePasswordField)
    {
        super(usePasswordField ? new JPasswordField() : new JTextField());

        this.editor = parent;

        getComponent().setName("Table.editor");
        // A single click starts editing.
        setClickCountToStart(1);
    }

    @Override
    public boolean stopCellEditing() {
        String s = (String)super.getCellEditorValue();

        try {
            // For example, an Integer cell turns the text "42" into the Integer 42; text the
            // constructor rejects ends in the catch below.
            value = constructor.newInstance(s);
            FieldFormat ff = this.editor.getOriginalTableModel().getFieldFormat(row, column);

            if (ff != null) {
                value = ff.checkAndConvertValue(value, true);
            }
        } catch (Exception e) {
            String message = e.getMessage();

            // Shows the failure at the cell and returns false, keeping the editor open.
            EditorUtils.showCellError(row, column, message, (JComponent)getComponent(), this.editor);

            return false;
        }

        return super.stopCellEditing();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        this.row = row;
        this.column = column;

        // Reset so getCellEditorValue yields null until stopCellEditing builds a value for this
        // cell.
        this.value = null;

        JTextField comp = (JTextField)getComponent();
        comp.setBorder(new LineBorder(Color.BLACK));

        FieldFormat ff = editor.getOriginalTableModel().getFieldFormat(row, column);

        if (ff != null) {
            if (ff.getEditorOptions() != null && ff.getEditorOptions().length() > 0) {
                try {
                    Color c = CONVERTER.valueFromString(ff.getEditorOptions());
                    comp.setForeground(c);
                } catch (Exception ex) {
                    Logger.getLogger("ag.data_table_editor").warn(
                            "Error setting color for field '" + ff + "': " +
                            ff.getEditorOptions(), ex);
                }
            }
        }

        try {
            Class type = ((EditorTable)table).getCellClassAt(row, column);

            // Cells typed as Object are edited as plain strings.
            if (type == Object.class)
                type = String.class;

            constructor = type.getConstructor(this.argTypes);
        } catch (Exception e) {
            // When the class has no usable String constructor, null is returned instead of an
            // editor component.
            return null;
        }

        // Subclasses override convertValue to change how the stored value appears in the field.
        Object converted = convertValue(value);

        comp = (JTextField)super.getTableCellEditorComponent(table, converted, isSelected, row, column);

        // Selecting the whole text lets typing replace the old value.
        comp.selectAll();

        return comp;
    }

    protected Object convertValue(Object value) {
        return value;
    }

    public Object getCellEditorValue() {
        return this.value;
    }

}
