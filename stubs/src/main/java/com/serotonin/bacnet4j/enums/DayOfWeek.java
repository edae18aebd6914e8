// Stand-in for the DayOfWeek enumeration of the BACnet4J stack (not served by any registry): the
// weekday of a BACnet date (Monday is 1), with the special value for an unspecified day.
package com.serotonin.bacnet4j.enums;

import java.util.Calendar;

public enum DayOfWeek
{
  MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7), UNSPECIFIED(255);
  
  private final byte id;
  
  DayOfWeek(int id)
  {
    this.id = (byte) id;
  }
  
  public byte getId()
  {
    return id;
  }
  
  /**
   * The weekday of the id; an unknown id gives UNSPECIFIED.
   */
  public static DayOfWeek valueOf(byte id)
  {
    for (DayOfWeek d : values())
    {
      if (d.id == id)
      {
        return d;
      }
    }
    return UNSPECIFIED;
  }
  
  /**
   * The weekday of a java.util.Calendar weekday (Calendar.SUNDAY is 1).
   */
  public static DayOfWeek valueOfCalendarDay(int calendarDay)
  {
    return calendarDay == Calendar.SUNDAY ? SUNDAY : valueOf((byte) (calendarDay - 1));
  }
}
