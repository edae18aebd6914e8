// Stand-in for the MessagePriority enumeration of the BACnet4J stack (not served by any registry): the priority of a text message.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class MessagePriority extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final MessagePriority normal = new MessagePriority(0);
  public static final MessagePriority urgent = new MessagePriority(1);
  
  public MessagePriority(int value)
  {
    super(value);
  }
  
  public MessagePriority(ByteQueue queue)
  {
    super(queue);
  }
}
