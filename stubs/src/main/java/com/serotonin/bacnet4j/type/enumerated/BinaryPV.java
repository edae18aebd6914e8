// Stand-in for the BinaryPV enumeration of the BACnet4J stack (not served by any registry): the value of a binary object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class BinaryPV extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final BinaryPV inactive = new BinaryPV(0);
  public static final BinaryPV active = new BinaryPV(1);
  
  public BinaryPV(int value)
  {
    super(value);
  }
  
  public BinaryPV(ByteQueue queue)
  {
    super(queue);
  }
}
