// Stand-in for the AbortReason enumeration of the BACnet4J stack (not served by any registry): why a transaction was aborted.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class AbortReason extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final AbortReason other = new AbortReason(0);
  public static final AbortReason bufferOverflow = new AbortReason(1);
  public static final AbortReason invalidApduInThisState = new AbortReason(2);
  public static final AbortReason preemptedByHigherPriorityTask = new AbortReason(3);
  public static final AbortReason segmentationNotSupported = new AbortReason(4);
  
  public AbortReason(int value)
  {
    super(value);
  }
  
  public AbortReason(ByteQueue queue)
  {
    super(queue);
  }
}
