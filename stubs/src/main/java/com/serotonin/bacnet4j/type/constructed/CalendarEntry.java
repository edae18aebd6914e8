// Stand-in for the CalendarEntry class of the BACnet4J stack (not served by any registry): a calendar entry: a date, a range of dates or a recurring week day.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.util.queue.ByteQueue;

public class CalendarEntry extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Date date;
  private DateRange dateRange;
  private WeekNDay weekNDay;
  
  public CalendarEntry(Date date)
  {
    this.date = date;
  }
  
  public CalendarEntry(DateRange dateRange)
  {
    this.dateRange = dateRange;
  }
  
  public CalendarEntry(WeekNDay weekNDay)
  {
    this.weekNDay = weekNDay;
  }
  
  public CalendarEntry(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean isDate()
  {
    return date != null;
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public boolean isDateRange()
  {
    return dateRange != null;
  }
  
  public DateRange getDateRange()
  {
    return dateRange;
  }
  
  public boolean isWeekNDay()
  {
    return weekNDay != null;
  }
  
  public WeekNDay getWeekNDay()
  {
    return weekNDay;
  }
  
  @Override
  public String toString()
  {
    return date != null ? String.valueOf(date) : dateRange != null ? String.valueOf(dateRange) : String.valueOf(weekNDay);
  }
}
