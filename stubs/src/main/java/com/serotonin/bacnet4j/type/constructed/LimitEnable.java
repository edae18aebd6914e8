// Stand-in for the LimitEnable class of the BACnet4J stack (not served by any registry): which limits of an object raise events.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class LimitEnable extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public LimitEnable(boolean lowLimitEnable, boolean highLimitEnable)
  {
    super(new boolean[] { lowLimitEnable, highLimitEnable });
  }
  
  public LimitEnable(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isLowLimitEnable()
  {
    return getArgument(0);
  }
  
  public boolean isHighLimitEnable()
  {
    return getArgument(1);
  }
}
