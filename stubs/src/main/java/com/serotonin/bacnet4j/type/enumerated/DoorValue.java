// Stand-in for the DoorValue enumeration of the BACnet4J stack (not served by any registry): the commanded value of a door.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class DoorValue extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final DoorValue lock = new DoorValue(0);
  public static final DoorValue unlock = new DoorValue(1);
  public static final DoorValue pulseUnlock = new DoorValue(2);
  public static final DoorValue extendedPulseUnlock = new DoorValue(3);
  
  public DoorValue(int value)
  {
    super(value);
  }
  
  public DoorValue(ByteQueue queue)
  {
    super(queue);
  }
}
