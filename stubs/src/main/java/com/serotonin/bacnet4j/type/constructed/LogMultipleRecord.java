// Stand-in for the LogMultipleRecord class of the BACnet4J stack (not served by any registry): one record of a multiple trend log.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.util.queue.ByteQueue;

public class LogMultipleRecord extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private DateTime timestamp;
  private LogData logData;
  
  public LogMultipleRecord(DateTime timestamp, LogData logData)
  {
    this.timestamp = timestamp;
    this.logData = logData;
  }
  
  public LogMultipleRecord(ByteQueue queue)
  {
    read(queue);
  }
  
  public DateTime getTimestamp()
  {
    return timestamp;
  }
  
  public LogData getLogData()
  {
    return logData;
  }
  
  @Override
  public String toString()
  {
    return "LogMultipleRecord[" + "timestamp=" + timestamp + ", " + "logData=" + logData + "]";
  }
}
