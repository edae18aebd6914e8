// Stand-in for the Real class of the BACnet4J stack (not served by any registry): the BACnet single precision number.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

public class Real extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private float value;
  
  public Real(float value)
  {
    this.value = value;
  }
  
  public Real(ByteQueue queue)
  {
    read(queue);
  }
  
  public float floatValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
