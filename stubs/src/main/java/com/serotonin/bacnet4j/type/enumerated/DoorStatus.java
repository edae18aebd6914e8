// Stand-in for the DoorStatus enumeration of the BACnet4J stack (not served by any registry): the status of a door.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class DoorStatus extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final DoorStatus closed = new DoorStatus(0);
  public static final DoorStatus opened = new DoorStatus(1);
  public static final DoorStatus unknown = new DoorStatus(2);
  
  public DoorStatus(int value)
  {
    super(value);
  }
  
  public DoorStatus(ByteQueue queue)
  {
    super(queue);
  }
}
