// Stand-in for the LifeSafetyMode enumeration of the BACnet4J stack (not served by any registry): the mode of a life safety object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class LifeSafetyMode extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final LifeSafetyMode off = new LifeSafetyMode(0);
  public static final LifeSafetyMode on = new LifeSafetyMode(1);
  public static final LifeSafetyMode test = new LifeSafetyMode(2);
  public static final LifeSafetyMode manned = new LifeSafetyMode(3);
  public static final LifeSafetyMode unmanned = new LifeSafetyMode(4);
  public static final LifeSafetyMode armed = new LifeSafetyMode(5);
  public static final LifeSafetyMode disarmed = new LifeSafetyMode(6);
  public static final LifeSafetyMode prearmed = new LifeSafetyMode(7);
  public static final LifeSafetyMode slow = new LifeSafetyMode(8);
  public static final LifeSafetyMode fast = new LifeSafetyMode(9);
  public static final LifeSafetyMode disconnected = new LifeSafetyMode(10);
  public static final LifeSafetyMode enabled = new LifeSafetyMode(11);
  public static final LifeSafetyMode disabled = new LifeSafetyMode(12);
  public static final LifeSafetyMode automaticReleaseDisabled = new LifeSafetyMode(13);
  public static final LifeSafetyMode defaultMode = new LifeSafetyMode(14);
  
  public LifeSafetyMode(int value)
  {
    super(value);
  }
  
  public LifeSafetyMode(ByteQueue queue)
  {
    super(queue);
  }
}
