// Stand-in for a commercial combo box suite: the settings a date combo box reads (formats, zone, bounds).
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public interface DateModel
{
  DateFormat getDateFormat();

  void setDateFormat(DateFormat format);

  String getTimeFormat();

  void setTimeFormat(String timeFormat);

  TimeZone getTimeZone();

  void setTimeZone(TimeZone timeZone);

  Calendar getMinDate();

  void setMinDate(Calendar minDate);

  Calendar getMaxDate();

  void setMaxDate(Calendar maxDate);

  /**
   * Whether the date lies within the bounds.
   */
  boolean isValidDate(Calendar date);
}
