/*
 * Holds the settings of a date-time picker widget component: the picked date, an editable flag, a
 * DateFormat, optional lower and upper dates, whether and how a time is shown, and flags for the
 * picker's extra buttons and week numbers. Each setter stores the value as given and fires a
 * property change named after the property, carrying the old and new values. No setter compares
 * date, minDate and maxDate with each other.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WDateTimePickerContext;
import java.text.DateFormat;
import java.util.Date;

/**
 * A field with a calendar to pick a date and, optionally, a time.
 */
public class WDateTimePicker extends WAbstractComponent
{
  /**
   * Property name used by setDate's event; the other setters use literal names.
   */
  public static final String V_DATE = "date";
  
  private Date date;
  /**
   * Defaults to false, so a new picker starts not editable.
   */
  private boolean editable = false;
  /**
   * Defaults to the JDK's default-locale date-only instance, so no time part is formatted until
   * the format is replaced.
   */
  private DateFormat format = DateFormat.getDateInstance();
  private Date minDate;
  private Date maxDate;
  /**
   * Off by default; timeFormat is kept as a separate pattern string rather than inside the
   * DateFormat above.
   */
  private boolean timeDisplayed = false;
  /**
   * Null by default.
   */
  private String timeFormat;
  /**
   * The four show flags below all start false.
   */
  private boolean showTodayButton = false;
  private boolean showNoneButton = false;
  private boolean showOKButton = false;
  private boolean showWeekNumbers = false;
  
  public WDateTimePicker(String name)
  {
    super(name, "dateTimePicker", WDateTimePickerContext.class, Cres.get().getString("wDateTimePicker"), "gb_component_datetimepicker", "ls_widgets_date_time_picker");
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public void setDate(Date date)
  {
    Date old = this.date;
    this.date = date;
    // Fires even when the new date is null, with the previous date as the old value.
    firePropertyChange(V_DATE, old, date);
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  
  public DateFormat getFormat()
  {
    return format;
  }
  
  /**
   * The DateFormat object is stored by reference, and the event carries the old and new format
   * objects.
   */
  public void setFormat(DateFormat format)
  {
    DateFormat old = this.format;
    this.format = format;
    firePropertyChange("format", old, format);
  }
  
  public Date getMinDate()
  {
    return minDate;
  }
  
  public void setMinDate(Date minDate)
  {
    Date old = this.minDate;
    this.minDate = minDate;
    firePropertyChange("minDate", old, minDate);
  }
  
  public Date getMaxDate()
  {
    return maxDate;
  }
  
  public void setMaxDate(Date maxDate)
  {
    Date old = this.maxDate;
    this.maxDate = maxDate;
    firePropertyChange("maxDate", old, maxDate);
  }
  
  public boolean isTimeDisplayed()
  {
    return timeDisplayed;
  }
  
  public void setTimeDisplayed(boolean timeDisplayed)
  {
    boolean old = this.timeDisplayed;
    this.timeDisplayed = timeDisplayed;
    firePropertyChange("timeDisplayed", old, timeDisplayed);
  }
  
  public String getTimeFormat()
  {
    return timeFormat;
  }
  
  public void setTimeFormat(String timeFormat)
  {
    String old = this.timeFormat;
    this.timeFormat = timeFormat;
    firePropertyChange("timeFormat", old, timeFormat);
  }
  
  public boolean isShowTodayButton()
  {
    return showTodayButton;
  }
  
  public void setShowTodayButton(boolean showTodayButton)
  {
    boolean old = this.showTodayButton;
    this.showTodayButton = showTodayButton;
    firePropertyChange("showTodayButton", old, showTodayButton);
  }
  
  public boolean isShowNoneButton()
  {
    return showNoneButton;
  }
  
  public void setShowNoneButton(boolean showNoneButton)
  {
    boolean old = this.showNoneButton;
    this.showNoneButton = showNoneButton;
    firePropertyChange("showNoneButton", old, showNoneButton);
  }
  
  public boolean isShowOKButton()
  {
    return showOKButton;
  }
  
  public void setShowOKButton(boolean showOKButton)
  {
    boolean old = this.showOKButton;
    this.showOKButton = showOKButton;
    firePropertyChange("showOKButton", old, showOKButton);
  }
  
  public boolean isShowWeekNumbers()
  {
    return showWeekNumbers;
  }
  
  public void setShowWeekNumbers(boolean showWeekNumbers)
  {
    boolean old = this.showWeekNumbers;
    this.showWeekNumbers = showWeekNumbers;
    firePropertyChange("showWeekNumbers", old, showWeekNumbers);
  }
  
  @Override
  public WDateTimePicker clone()
  {
    // Adds no copying of its own, unlike WDataTableEditor.clone, which clones its table and
    // format.
    return (WDateTimePicker) super.clone();
  }
}
