// Stand-in for the EventParameter class of the BACnet4J stack (not served by any registry): the
// parameters of an event algorithm; each algorithm is a subclass.
package com.serotonin.bacnet4j.type.eventParameter;

import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.util.queue.ByteQueue;

public abstract class EventParameter extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The parameters on the queue, of the class they were written as.
   */
  public static EventParameter createEventParameter(ByteQueue queue)
  {
    return (EventParameter) readObject(queue);
  }
}
