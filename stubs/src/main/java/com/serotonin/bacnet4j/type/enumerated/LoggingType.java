// Stand-in for the LoggingType enumeration of the BACnet4J stack (not served by any registry): how a log records.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class LoggingType extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final LoggingType polled = new LoggingType(0);
  public static final LoggingType cov = new LoggingType(1);
  public static final LoggingType triggered = new LoggingType(2);
  
  public LoggingType(int value)
  {
    super(value);
  }
  
  public LoggingType(ByteQueue queue)
  {
    super(queue);
  }
}
