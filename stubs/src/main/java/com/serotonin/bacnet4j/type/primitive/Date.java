// Stand-in for the Date class of the BACnet4J stack (not served by any registry): a BACnet date
// (year, month, day, weekday), where month, day and weekday may hold the BACnet special values.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.util.queue.ByteQueue;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Date extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private int year;
  private Month month;
  private int day;
  private DayOfWeek dayOfWeek;
  
  public Date(int year, Month month, int day, DayOfWeek dayOfWeek)
  {
    this.year = year;
    this.month = month;
    this.day = day;
    this.dayOfWeek = dayOfWeek;
  }
  
  /**
   * The date of the calendar.
   */
  public Date(GregorianCalendar calendar)
  {
    this(calendar.get(Calendar.YEAR), Month.valueOfCalendarMonth(calendar.get(Calendar.MONTH)), calendar.get(Calendar.DAY_OF_MONTH), DayOfWeek.valueOfCalendarDay(calendar.get(Calendar.DAY_OF_WEEK)));
  }
  
  /**
   * Today.
   */
  public Date()
  {
    this(new GregorianCalendar());
  }
  
  public Date(ByteQueue queue)
  {
    read(queue);
  }
  
  /**
   * The full year (2020, not 120).
   */
  public int getCenturyYear()
  {
    return year;
  }
  
  public Month getMonth()
  {
    return month;
  }
  
  public int getDay()
  {
    return day;
  }
  
  public DayOfWeek getDayOfWeek()
  {
    return dayOfWeek;
  }
  
  @Override
  public String toString()
  {
    return dayOfWeek + " " + month + " " + day + ", " + year;
  }
}
