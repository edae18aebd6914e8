/*
 * Adapts the date cell editor for table cells, choosing at construction whether time is shown, and
 * uses a date combo box with the none button hidden so the popup offers no way to clear the date.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.grid.DateCellEditor;

public class DateTimeEditor extends DateCellEditor {

    public DateTimeEditor(DateModel model, boolean useTime) {
        super(model, true);
        setDataType(1);
        setTimeDisplayed(useTime);
    }

    protected DateExComboBox createDateComboBox() {
        DateExComboBox dcb = new DateExComboBox();
        dcb.setShowNoneButton(false);
        return dcb;
    }

}
