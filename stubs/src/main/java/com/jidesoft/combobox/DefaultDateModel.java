// Stand-in for a commercial combo box suite: a plain date model.
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DefaultDateModel implements DateModel
{
  private DateFormat dateFormat = DateFormat.getDateInstance();
  private String timeFormat;
  private TimeZone timeZone = TimeZone.getDefault();
  private Calendar minDate;
  private Calendar maxDate;

  public DateFormat getDateFormat()
  {
    return dateFormat;
  }

  public void setDateFormat(DateFormat dateFormat)
  {
    this.dateFormat = dateFormat;
    if (dateFormat != null && timeZone != null)
    {
      dateFormat.setTimeZone(timeZone);
    }
  }

  public String getTimeFormat()
  {
    return timeFormat;
  }

  public void setTimeFormat(String timeFormat)
  {
    this.timeFormat = timeFormat;
  }

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone)
  {
    this.timeZone = timeZone;
    if (dateFormat != null && timeZone != null)
    {
      dateFormat.setTimeZone(timeZone);
    }
  }

  public Calendar getMinDate()
  {
    return minDate;
  }

  public void setMinDate(Calendar minDate)
  {
    this.minDate = minDate;
  }

  public Calendar getMaxDate()
  {
    return maxDate;
  }

  public void setMaxDate(Calendar maxDate)
  {
    this.maxDate = maxDate;
  }

  public boolean isValidDate(Calendar date)
  {
    if (date == null)
    {
      return true;
    }
    if (minDate != null && date.before(minDate))
    {
      return false;
    }
    return maxDate == null || !date.after(maxDate);
  }
}
