/*
 * Creates a date combo box from a WDateTimePicker, copies the component's settings into it, and
 * writes each date chosen in the box back to the component. createRender must run before
 * setAllProperties or handlePropertyChanged, because both act on the box it creates.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.jidesoft.combobox.DateExComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

public class DateTimePickerRenderHelper {

    private DateExComboBox box;
    private WDateTimePicker component;

    public DateTimePickerRenderHelper(WDateTimePicker combo) {
        this.component = combo;
    }

    public DateExComboBox createRender() {
        box = new DateExComboBox();

        setAllProperties();

        // Each action on the box copies the box's current date into the component.
        box.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                component.setDate(box.getDate());
            }
        });
        return box;
    }

    /**
     * Copies every setting the helper supports from the component into the box, applying the date
     * bounds before the date itself.
     */
    public void setAllProperties() {
        box.setFormat(component.getFormat());
        box.setShowNoneButton(component.isShowNoneButton());
        box.setShowOKButton(component.isShowOKButton());
        box.setShowTodayButton(component.isShowTodayButton());
        box.setShowWeekNumbers(component.isShowWeekNumbers());
        box.setTimeDisplayed(component.isTimeDisplayed());
        box.setTimeFormat(component.getTimeFormat());
        box.setEditable(component.isEditable());
        setMaxDate();
        setMinDate();
        box.setDate(component.getDate());
    }

    /**
     * Returns true only for minDate and maxDate, which it applies to the box's date model; any
     * other property returns false so the caller can handle it.
     */
    public boolean handlePropertyChanged(String prop) {
        boolean result = true;

        if ("minDate".equals(prop)) {
            setMinDate();
        } else if ("maxDate".equals(prop)) {
            setMaxDate();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A null minimum date passes null and clears the model's lower bound; otherwise the date is
     * converted to a Calendar.
     */
    private void setMinDate() {
        Calendar calendar = Calendar.getInstance();

        if (component.getMinDate() == null) {
            calendar = null;
        } else {
            calendar.setTime(component.getMinDate());
        }

        box.getDateModel().setMinDate(calendar);
    }

    /**
     * Same as setMinDate, but for the upper bound.
     */
    private void setMaxDate() {
        Calendar calendar = Calendar.getInstance();

        if (component.getMaxDate() == null) {
            calendar = null;
        } else {
            calendar.setTime(component.getMaxDate());
        }

        box.getDateModel().setMaxDate(calendar);
    }
}
