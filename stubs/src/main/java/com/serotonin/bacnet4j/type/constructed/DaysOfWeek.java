// Stand-in for the DaysOfWeek class of the BACnet4J stack (not served by any registry): one flag per weekday, Monday first.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class DaysOfWeek extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public DaysOfWeek()
  {
    super(new boolean[7]);
  }
  
  public DaysOfWeek(boolean defaultValue)
  {
    super(7, defaultValue);
  }
  
  public DaysOfWeek(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isMonday()
  {
    return getArgument(0);
  }
  
  public boolean isTuesday()
  {
    return getArgument(1);
  }
  
  public boolean isWednesday()
  {
    return getArgument(2);
  }
  
  public boolean isThursday()
  {
    return getArgument(3);
  }
  
  public boolean isFriday()
  {
    return getArgument(4);
  }
  
  public boolean isSaturday()
  {
    return getArgument(5);
  }
  
  public boolean isSunday()
  {
    return getArgument(6);
  }
}
