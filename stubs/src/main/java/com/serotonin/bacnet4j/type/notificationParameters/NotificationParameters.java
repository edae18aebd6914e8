// Stand-in for the NotificationParameters class of the BACnet4J stack (not served by any registry):
// the parameters of an event notification; each event type is a subclass.
package com.serotonin.bacnet4j.type.notificationParameters;

import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.util.queue.ByteQueue;

public abstract class NotificationParameters extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The parameters on the queue, of the class they were written as.
   */
  public static NotificationParameters createNotificationParameters(ByteQueue queue)
  {
    return (NotificationParameters) readObject(queue);
  }
}
