// Stand-in for the DateTime class of the BACnet4J stack (not served by any registry): a BACnet date
// and time of day.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.util.queue.ByteQueue;

import java.util.GregorianCalendar;

public class DateTime extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Date date;
  private Time time;
  
  public DateTime(Date date, Time time)
  {
    this.date = date;
    this.time = time;
  }
  
  /**
   * The date and time of the instant (milliseconds since 1970) in the local time zone.
   */
  public DateTime(long millis)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(millis);
    date = new Date(calendar);
    time = new Time(calendar);
  }
  
  /**
   * Now.
   */
  public DateTime()
  {
    this(System.currentTimeMillis());
  }
  
  public DateTime(ByteQueue queue)
  {
    read(queue);
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public Time getTime()
  {
    return time;
  }
  
  @Override
  public String toString()
  {
    return date + " " + time;
  }
}
