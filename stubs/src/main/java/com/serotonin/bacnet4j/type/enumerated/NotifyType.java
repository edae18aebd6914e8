// Stand-in for the NotifyType enumeration of the BACnet4J stack (not served by any registry): the kind of a notification.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class NotifyType extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final NotifyType alarm = new NotifyType(0);
  public static final NotifyType event = new NotifyType(1);
  public static final NotifyType ackNotification = new NotifyType(2);
  
  public NotifyType(int value)
  {
    super(value);
  }
  
  public NotifyType(ByteQueue queue)
  {
    super(queue);
  }
}
