// Stand-in for the Polarity enumeration of the BACnet4J stack (not served by any registry): the polarity of a binary object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class Polarity extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final Polarity normal = new Polarity(0);
  public static final Polarity reverse = new Polarity(1);
  
  public Polarity(int value)
  {
    super(value);
  }
  
  public Polarity(ByteQueue queue)
  {
    super(queue);
  }
}
