// Stand-in for the WeekNDay class of the BACnet4J stack (not served by any registry): a recurring
// calendar day given by month, week of the month and weekday.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.util.queue.ByteQueue;

public class WeekNDay extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The week of the month (1 for days 1 to 7, ..., 6 for the last 7 days, 255 for any week).
   */
  public enum WeekOfMonth
  {
    days1to7(1), days8to14(2), days15to21(3), days22to28(4), days29to31(5), last7Days(6), any(255);
    
    private final byte id;
    
    WeekOfMonth(int id)
    {
      this.id = (byte) id;
    }
    
    public int intValue()
    {
      return id;
    }
    
    /**
     * The week of the id; an unknown id gives any.
     */
    public static WeekOfMonth valueOf(byte id)
    {
      for (WeekOfMonth w : values())
      {
        if (w.id == id)
        {
          return w;
        }
      }
      return any;
    }
  }
  
  private Month month;
  private WeekOfMonth weekOfMonth;
  private DayOfWeek dayOfWeek;
  
  public WeekNDay(Month month, WeekOfMonth weekOfMonth, DayOfWeek dayOfWeek)
  {
    this.month = month;
    this.weekOfMonth = weekOfMonth;
    this.dayOfWeek = dayOfWeek;
  }
  
  public WeekNDay(ByteQueue queue)
  {
    read(queue);
  }
  
  public Month getMonth()
  {
    return month;
  }
  
  public WeekOfMonth getWeekOfMonth()
  {
    return weekOfMonth;
  }
  
  public DayOfWeek getDayOfWeek()
  {
    return dayOfWeek;
  }
  
  @Override
  public String toString()
  {
    return month + " " + weekOfMonth + " " + dayOfWeek;
  }
}
