// Stand-in for the Null class of the BACnet4J stack (not served by any registry): the BACnet null value.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

public class Null extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  public Null()
  {
  }
  
  public Null(ByteQueue queue)
  {
    read(queue);
  }
  
  @Override
  public String toString()
  {
    return "Null";
  }
}
