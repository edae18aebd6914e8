// Stand-in for the DailySchedule class of the BACnet4J stack (not served by any registry): the time-value pairs of one day of a schedule.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.util.queue.ByteQueue;

public class DailySchedule extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private SequenceOf<TimeValue> daySchedule;
  
  public DailySchedule(SequenceOf<TimeValue> daySchedule)
  {
    this.daySchedule = daySchedule;
  }
  
  public DailySchedule(ByteQueue queue)
  {
    read(queue);
  }
  
  public SequenceOf<TimeValue> getDaySchedule()
  {
    return daySchedule;
  }
  
  @Override
  public String toString()
  {
    return "DailySchedule[" + "daySchedule=" + daySchedule + "]";
  }
}
