// Stand-in for the SilencedState enumeration of the BACnet4J stack (not served by any registry): the silenced state of a life safety object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class SilencedState extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final SilencedState unsilenced = new SilencedState(0);
  public static final SilencedState audibleSilenced = new SilencedState(1);
  public static final SilencedState visibleSilenced = new SilencedState(2);
  public static final SilencedState allSilenced = new SilencedState(3);
  
  public SilencedState(int value)
  {
    super(value);
  }
  
  public SilencedState(ByteQueue queue)
  {
    super(queue);
  }
}
