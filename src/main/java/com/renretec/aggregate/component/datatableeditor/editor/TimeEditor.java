/*
 * Edits time cells with a JIDE DateSpinner. The spinner is formatted with the user's time pattern
 * and, when one is set, the user's time zone. The cell value goes into the spinner's model, and
 * the spinner's value is returned as a Date.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.jidesoft.spinner.DateSpinner;
import com.renretec.aggregate.common.util.UserSettings;

import java.awt.Component;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SpinnerModel;
import javax.swing.table.TableCellEditor;

/**
 * Date spinner editor for time values
 */
public class TimeEditor extends AbstractCellEditor implements TableCellEditor {
    private DateSpinner spinner;

    public TimeEditor(UserSettings userSettings) {
        spinner = new DateSpinner(userSettings.getTimePattern());
        // The zone ID goes through TimeZone.getTimeZone, which falls back to GMT for IDs it does
        // not recognise.
        if (userSettings.getTimeZone() != null)
            spinner.setTimeZone(TimeZone.getTimeZone(userSettings.getTimeZone()));

        spinner.setOverwriteMode(true);
    }

    @Override
    public Object getCellEditorValue() {
        // The cast assumes the spinner model holds Date values.
        return (Date) spinner.getValue();
    }

    /**
     * Ends editing without any check, so every stop request succeeds.
     */
    public boolean stopCellEditing() {
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 int row, int column) {
        SpinnerModel model = spinner.getModel();
        // An empty cell starts at the current date and time, so that value is committed unless the
        // user changes it.
        model.setValue((value != null ? value : new Date()));
        return spinner;
    }
}
