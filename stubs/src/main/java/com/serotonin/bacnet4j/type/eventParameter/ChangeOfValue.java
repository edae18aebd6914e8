// Stand-in for the ChangeOfValue class of the BACnet4J stack (not served by any registry): the
// parameters of the change of value event algorithm (time delay and increment).
package com.serotonin.bacnet4j.type.eventParameter;

import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class ChangeOfValue extends EventParameter
{
  private static final long serialVersionUID = 1L;
  
  private UnsignedInteger timeDelay;
  private Real referencedPropertyIncrement;
  
  public ChangeOfValue(UnsignedInteger timeDelay, Real referencedPropertyIncrement)
  {
    this.timeDelay = timeDelay;
    this.referencedPropertyIncrement = referencedPropertyIncrement;
  }
  
  public ChangeOfValue(ByteQueue queue)
  {
    read(queue);
  }
  
  @Override
  public String toString()
  {
    return "change of value: time delay " + timeDelay + ", increment " + referencedPropertyIncrement;
  }
}
