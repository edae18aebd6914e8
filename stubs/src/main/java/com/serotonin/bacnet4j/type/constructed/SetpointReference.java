// Stand-in for the SetpointReference class of the BACnet4J stack (not served by any registry): the reference to a setpoint property.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.util.queue.ByteQueue;

public class SetpointReference extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectPropertyReference setpointReference;
  
  public SetpointReference(ObjectPropertyReference setpointReference)
  {
    this.setpointReference = setpointReference;
  }
  
  public SetpointReference(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectPropertyReference getSetpointReference()
  {
    return setpointReference;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(setpointReference);
  }
}
