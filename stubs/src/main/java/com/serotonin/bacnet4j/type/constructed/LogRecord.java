// Stand-in for the LogRecord class of the BACnet4J stack (not served by any registry): one record
// of a trend log, a time stamp, the logged datum and the status flags.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.util.queue.ByteQueue;

public class LogRecord extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private DateTime timestamp;
  private Choice choice;
  private StatusFlags statusFlags;
  
  /**
   * A record without a value (the null datum).
   */
  public LogRecord(DateTime timestamp, Null nullValue, StatusFlags statusFlags)
  {
    this(timestamp, new Choice(7, nullValue), statusFlags);
  }
  
  /**
   * A record of a real value (realValue) or of a change of the log interval.
   */
  public LogRecord(DateTime timestamp, boolean realValue, Real value, StatusFlags statusFlags)
  {
    this(timestamp, new Choice(realValue ? 2 : 9, value), statusFlags);
  }
  
  private LogRecord(DateTime timestamp, Choice choice, StatusFlags statusFlags)
  {
    this.timestamp = timestamp;
    this.choice = choice;
    this.statusFlags = statusFlags;
  }
  
  public LogRecord(ByteQueue queue)
  {
    read(queue);
  }
  
  public DateTime getTimestamp()
  {
    return timestamp;
  }
  
  public StatusFlags getStatusFlags()
  {
    return statusFlags;
  }
  
  @Override
  public String toString()
  {
    return timestamp + " " + choice + " " + statusFlags;
  }
}
