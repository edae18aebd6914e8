// Stand-in for the TimeValue class of the BACnet4J stack (not served by any registry): a time of day and the value from then on.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.util.queue.ByteQueue;

public class TimeValue extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Time time;
  private Primitive value;
  
  public TimeValue(Time time, Primitive value)
  {
    this.time = time;
    this.value = value;
  }
  
  public TimeValue(ByteQueue queue)
  {
    read(queue);
  }
  
  public Time getTime()
  {
    return time;
  }
  
  public Primitive getValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return time + " = " + value;
  }
}
