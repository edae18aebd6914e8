// Stand-in for the Time class of the BACnet4J stack (not served by any registry): a BACnet time of
// day (hour, minute, second, hundredth), each part kept as given.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Time extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private int hour;
  private int minute;
  private int second;
  private int hundredth;
  
  public Time(int hour, int minute, int second, int hundredth)
  {
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    this.hundredth = hundredth;
  }
  
  /**
   * The time of day of the calendar.
   */
  public Time(GregorianCalendar calendar)
  {
    this(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) / 10);
  }
  
  public Time(ByteQueue queue)
  {
    read(queue);
  }
  
  public int getHour()
  {
    return hour;
  }
  
  public int getMinute()
  {
    return minute;
  }
  
  public int getSecond()
  {
    return second;
  }
  
  public int getHundredth()
  {
    return hundredth;
  }
  
  @Override
  public String toString()
  {
    return hour + ":" + minute + ":" + second + "." + hundredth;
  }
}
