// Stand-in for the AccumulatorRecord class of the BACnet4J stack (not served by any registry): a value of an accumulator with its time and status.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class AccumulatorRecord extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private DateTime timestamp;
  private UnsignedInteger presentValue;
  private UnsignedInteger accumulatedValue;
  private AccumulatorStatus accumulatorStatus;
  
  public AccumulatorRecord(DateTime timestamp, UnsignedInteger presentValue, UnsignedInteger accumulatedValue, AccumulatorStatus accumulatorStatus)
  {
    this.timestamp = timestamp;
    this.presentValue = presentValue;
    this.accumulatedValue = accumulatedValue;
    this.accumulatorStatus = accumulatorStatus;
  }
  
  public AccumulatorRecord(ByteQueue queue)
  {
    read(queue);
  }
  
  public DateTime getTimestamp()
  {
    return timestamp;
  }
  
  public UnsignedInteger getPresentValue()
  {
    return presentValue;
  }
  
  public UnsignedInteger getAccumulatedValue()
  {
    return accumulatedValue;
  }
  
  public AccumulatorStatus getAccumulatorStatus()
  {
    return accumulatorStatus;
  }
  
  /**
   * The status of an accumulator record.
   */
  public static class AccumulatorStatus extends Enumerated
  {
    private static final long serialVersionUID = 1L;
    
    public static final AccumulatorStatus normal = new AccumulatorStatus(0);
    public static final AccumulatorStatus starting = new AccumulatorStatus(1);
    public static final AccumulatorStatus recovered = new AccumulatorStatus(2);
    public static final AccumulatorStatus abnormal = new AccumulatorStatus(3);
    public static final AccumulatorStatus failed = new AccumulatorStatus(4);
    
    public AccumulatorStatus(int value)
    {
      super(value);
    }
    
    public AccumulatorStatus(ByteQueue queue)
    {
      super(queue);
    }
  }
  
  @Override
  public String toString()
  {
    return "AccumulatorRecord[" + "timestamp=" + timestamp + ", " + "presentValue=" + presentValue + ", " + "accumulatedValue=" + accumulatedValue + ", " + "accumulatorStatus=" + accumulatorStatus + "]";
  }
}
