package com.renretec.linkserver.plugin.context.attendance;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Works out which day entry applies to a given date.
 */
public class ShiftHelper
{

  /**
   * Lookup order is: personal exceptions first, then shift exceptions, then the regular schedule.
   * Returns null if nothing matches, if the shift type is unknown, or if the schedule has no rows.
   */
  public static DayShiftEntry getShiftEntryForDay(Date day, Shift shift, List<AttendanceEntry> personalExceptions)
  {
    for (AttendanceEntry exception : personalExceptions)
    {
      if (dayCorrespondsToException(day, exception))
        return exception;
    }
    for (ShiftException exception : shift.getExceptions())
    {
      if (dayCorrespondsToException(day, exception))
        return exception;
    }
    if (shift.getDayEntries().size() == 0)
      return null;
    Calendar calendar = new GregorianCalendar();
    if (shift.getType() == ShiftsContext.WEEK_SHIFT_TYPE)
    {
      calendar.setTime(day);
      int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      for (Integer dayKey : shift.getDayEntries().keySet())
      {
        // This compares Calendar.DAY_OF_WEEK (1 = Sunday to 7 = Saturday) with the day-entry key.
        // It relies on auto-unboxing, so a null key would throw.
        if (dayKey == dayOfWeek)
          return shift.getDayEntries().get(dayKey);
      }
    }
    else if (shift.getType() == ShiftsContext.REGULAR_SHIFT_TYPE)
    {
      Date startDate = shift.getStartDate();
      AttendanceEventHelper.cutDay(startDate, calendar);
      // This counts whole local calendar days since the start date and wraps them around the number of
      // rows. For example, with 3 rows and a day 7 days after the start, the index is 7 % 3 = 1. A
      // day before the start date gives a negative index.
      long offsetDiff = calendar.getTimeZone().getOffset(day.getTime()) - calendar.getTimeZone().getOffset(startDate.getTime());
      int index = (int) (((day.getTime()-startDate.getTime()+offsetDiff)/(24l*60*60*1000)) % (shift.getDayEntries().size()));
      return shift.getDayEntries().get(index);
    }
    return null;
  }

  /**
   * The range includes both ends. A null end date means the exception covers only the start day.
   */
  public static boolean dayCorrespondsToException(Date day, ShiftException exception)
  {
    boolean result = false;
    Date startDate = exception.getStartDate();
    Date endDate = exception.getEndDate();
    if (endDate == null)
    {
      // This copy is needed because prepareDates receives startDate and endDate together, and they
      // must not be the same object.
      endDate = new Date(startDate.getTime());
    }
    AttendanceEventHelper.prepareDates(startDate, endDate);
    if (day.getTime() >= startDate.getTime() && day.getTime() <= endDate.getTime())
    {
      result = true;
    }
    return result;
  }

}
