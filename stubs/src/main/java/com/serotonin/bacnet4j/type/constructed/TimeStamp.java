// Stand-in for the TimeStamp class of the BACnet4J stack (not served by any registry): a time stamp: a time of day, a sequence number or a date and time.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class TimeStamp extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Time time;
  private UnsignedInteger sequenceNumber;
  private DateTime dateTime;
  
  public TimeStamp(Time time)
  {
    this.time = time;
  }
  
  public TimeStamp(UnsignedInteger sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }
  
  public TimeStamp(DateTime dateTime)
  {
    this.dateTime = dateTime;
  }
  
  public TimeStamp(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean isTime()
  {
    return time != null;
  }
  
  public Time getTime()
  {
    return time;
  }
  
  public boolean isSequenceNumber()
  {
    return sequenceNumber != null;
  }
  
  public UnsignedInteger getSequenceNumber()
  {
    return sequenceNumber;
  }
  
  public boolean isDateTime()
  {
    return dateTime != null;
  }
  
  public DateTime getDateTime()
  {
    return dateTime;
  }
  
  @Override
  public String toString()
  {
    return time != null ? String.valueOf(time) : sequenceNumber != null ? String.valueOf(sequenceNumber) : String.valueOf(dateTime);
  }
}
