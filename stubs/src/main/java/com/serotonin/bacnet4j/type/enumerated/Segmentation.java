// Stand-in for the Segmentation enumeration of the BACnet4J stack (not served by any registry): the segmentation a device supports.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class Segmentation extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final Segmentation segmentedBoth = new Segmentation(0);
  public static final Segmentation segmentedTransmit = new Segmentation(1);
  public static final Segmentation segmentedReceive = new Segmentation(2);
  public static final Segmentation noSegmentation = new Segmentation(3);
  
  public Segmentation(int value)
  {
    super(value);
  }
  
  public Segmentation(ByteQueue queue)
  {
    super(queue);
  }
}
