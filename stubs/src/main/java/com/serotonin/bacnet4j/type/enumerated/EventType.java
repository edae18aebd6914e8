// Stand-in for the EventType enumeration of the BACnet4J stack (not served by any registry): the algorithm of an event.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class EventType extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final EventType changeOfBitstring = new EventType(0);
  public static final EventType changeOfState = new EventType(1);
  public static final EventType changeOfValue = new EventType(2);
  public static final EventType commandFailure = new EventType(3);
  public static final EventType floatingLimit = new EventType(4);
  public static final EventType outOfRange = new EventType(5);
  public static final EventType complexEventType = new EventType(6);
  public static final EventType changeOfLifeSafety = new EventType(8);
  public static final EventType extended = new EventType(9);
  public static final EventType bufferReady = new EventType(10);
  public static final EventType unsignedRange = new EventType(11);
  
  public EventType(int value)
  {
    super(value);
  }
  
  public EventType(ByteQueue queue)
  {
    super(queue);
  }
}
