// Stand-in for the PriorityArray class of the BACnet4J stack (not served by any registry): the 16
// command priorities of a commandable object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.util.queue.ByteQueue;

import java.util.List;

public class PriorityArray extends SequenceOf<PriorityValue>
{
  private static final long serialVersionUID = 1L;
  
  public static final int LENGTH = 16;
  
  /**
   * All 16 priorities relinquished.
   */
  public PriorityArray()
  {
    for (int i = 0; i < LENGTH; i++)
    {
      add(new PriorityValue(new Null()));
    }
  }
  
  public PriorityArray(List<PriorityValue> values)
  {
    super(values);
  }
  
  public PriorityArray(ByteQueue queue)
  {
    super(queue);
  }
}
