// Stand-in for the StatusFlags class of the BACnet4J stack (not served by any registry): the status flags of an object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class StatusFlags extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public StatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService)
  {
    super(new boolean[] { inAlarm, fault, overridden, outOfService });
  }
  
  public StatusFlags(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isInAlarm()
  {
    return getArgument(0);
  }
  
  public boolean isFault()
  {
    return getArgument(1);
  }
  
  public boolean isOverridden()
  {
    return getArgument(2);
  }
  
  public boolean isOutOfService()
  {
    return getArgument(3);
  }
}
