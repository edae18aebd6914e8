// Stand-in for the Boolean class of the BACnet4J stack (not served by any registry): the BACnet boolean value.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

public class Boolean extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private boolean value;
  
  public Boolean(boolean value)
  {
    this.value = value;
  }
  
  public Boolean(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean booleanValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
