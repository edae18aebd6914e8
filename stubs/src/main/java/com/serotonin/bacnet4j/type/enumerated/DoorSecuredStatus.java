// Stand-in for the DoorSecuredStatus enumeration of the BACnet4J stack (not served by any registry): the secured status of a door.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class DoorSecuredStatus extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final DoorSecuredStatus secured = new DoorSecuredStatus(0);
  public static final DoorSecuredStatus unsecured = new DoorSecuredStatus(1);
  public static final DoorSecuredStatus unknown = new DoorSecuredStatus(2);
  
  public DoorSecuredStatus(int value)
  {
    super(value);
  }
  
  public DoorSecuredStatus(ByteQueue queue)
  {
    super(queue);
  }
}
