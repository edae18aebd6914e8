/*
 * Builds a date combo box from a date/time picker widget and keeps it in step. setAllProperties
 * copies every setting, handlePropertyChanged updates only the date bounds, and an action listener
 * writes the chosen date back to the widget. createRender must run before the other methods, since
 * it creates the box they use.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.jidesoft.combobox.DateComboBox;
import com.renretec.aggregate.common.widget.WDateTimePicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

public class DateTimePickerRenderHelper 
{

    private DateComboBox box;
    private WDateTimePicker component;

    public DateTimePickerRenderHelper(WDateTimePicker component)
    {
        this.component = component;
    }

    public DateComboBox createRender()
    { 
        box = new DateComboBox();
        setAllProperties();
        // Attached after the initial properties are applied, so that setup cannot reach this
        // listener.
        box.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                component.setDate(box.getDate());
            }
        });
        return box;
    }
    
    public void setAllProperties()
    {
        box.setFormat(component.getFormat());        
        box.setShowNoneButton(component.isShowNoneButton());
        box.setShowOKButton(component.isShowOKButton());
        box.setShowTodayButton(component.isShowTodayButton());
        box.setShowWeekNumbers(component.isShowWeekNumbers());
        box.setTimeDisplayed(component.isTimeDisplayed());
        box.setTimeFormat(component.getTimeFormat());
        box.setEditable(component.isEditable());
        // The date bounds are set before the date itself.
        setMaxDate();
        setMinDate();
        box.setDate(component.getDate());
    }
    
    /**
     * Returns true only for "minDate" and "maxDate", after updating that bound; for any other name
     * it changes nothing and returns false so the caller can handle it.
     */
    public boolean handlePropertyChanged(String prop)
    {
        boolean result = true;
        if("minDate".equals(prop))
        {
            setMinDate();
        }
        else if ("maxDate".equals(prop))
        {
            setMaxDate();
        }
        else
        {
            result = false;
        }
        return result;
    }

    private void setMinDate()
    {
        // A null widget bound is passed as a null calendar, clearing the limit; otherwise the
        // calendar holds the widget's date.
        Calendar calendar = Calendar.getInstance();
        if(component.getMinDate()== null)
        {
            calendar = null;
        }
        else
        {
            calendar.setTime(component.getMinDate());
        }
        box.getDateModel().setMinDate(calendar);
    }

    private void setMaxDate()
    {
        Calendar calendar = Calendar.getInstance();
        if(component.getMaxDate()==null)
        {
            calendar = null;
        }
        else
        {
            calendar.setTime(component.getMaxDate());
        }
        box.getDateModel().setMaxDate(calendar);
    }
}
