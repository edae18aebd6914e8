// Stand-in for the EventTransitionBits class of the BACnet4J stack (not served by any registry): one flag per event transition (to offnormal, to fault, to normal).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class EventTransitionBits extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public EventTransitionBits(boolean toOffnormal, boolean toFault, boolean toNormal)
  {
    super(new boolean[] { toOffnormal, toFault, toNormal });
  }
  
  public EventTransitionBits(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isToOffnormal()
  {
    return getArgument(0);
  }
  
  public boolean isToFault()
  {
    return getArgument(1);
  }
  
  public boolean isToNormal()
  {
    return getArgument(2);
  }
}
