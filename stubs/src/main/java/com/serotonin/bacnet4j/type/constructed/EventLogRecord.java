// Stand-in for the EventLogRecord class of the BACnet4J stack (not served by any registry): one
// record of an event log, a time stamp and a log status or a change of the log interval.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.util.queue.ByteQueue;

/**
 * No constructor for choice 1, a notification, unlike BACnet4J.
 */
public class EventLogRecord extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private DateTime timestamp;
  private Choice choice;
  
  public EventLogRecord(DateTime timestamp, LogStatus logStatus)
  {
    this.timestamp = timestamp;
    this.choice = new Choice(0, logStatus);
  }
  
  public EventLogRecord(DateTime timestamp, Real timeChange)
  {
    this.timestamp = timestamp;
    this.choice = new Choice(2, timeChange);
  }
  
  public EventLogRecord(ByteQueue queue)
  {
    read(queue);
  }
  
  public DateTime getTimestamp()
  {
    return timestamp;
  }
  
  @Override
  public String toString()
  {
    return timestamp + " " + choice;
  }
}
