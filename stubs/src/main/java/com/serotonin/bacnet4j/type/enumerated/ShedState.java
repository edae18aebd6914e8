// Stand-in for the ShedState enumeration of the BACnet4J stack (not served by any registry): the shed state of a load control.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class ShedState extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final ShedState shedInactive = new ShedState(0);
  public static final ShedState shedRequestPending = new ShedState(1);
  public static final ShedState shedCompliant = new ShedState(2);
  public static final ShedState shedNonCompliant = new ShedState(3);
  
  public ShedState(int value)
  {
    super(value);
  }
  
  public ShedState(ByteQueue queue)
  {
    super(queue);
  }
}
