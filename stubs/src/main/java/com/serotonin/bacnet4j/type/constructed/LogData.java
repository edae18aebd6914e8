// Stand-in for the LogData class of the BACnet4J stack (not served by any registry): the data of
// one record of a multiple trend log, its status, the logged values and the change of interval.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.util.queue.ByteQueue;

public class LogData extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private LogStatus logStatus;
  private SequenceOf<Choice> logData;
  private Real timeChange;
  
  public LogData(LogStatus logStatus, SequenceOf<Choice> logData, Real timeChange)
  {
    this.logStatus = logStatus;
    this.logData = logData;
    this.timeChange = timeChange;
  }
  
  public LogData(ByteQueue queue)
  {
    read(queue);
  }
  
  /**
   * A logged value that is null.
   */
  public static Choice nullElement(Null value)
  {
    return new Choice(5, value);
  }
  
  public LogStatus getLogStatus()
  {
    return logStatus;
  }
  
  public SequenceOf<Choice> getLogData()
  {
    return logData;
  }
  
  public Real getTimeChange()
  {
    return timeChange;
  }
  
  @Override
  public String toString()
  {
    return logStatus + " " + logData + " " + timeChange;
  }
}
