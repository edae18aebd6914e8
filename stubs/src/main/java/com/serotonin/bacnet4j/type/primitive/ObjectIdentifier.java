// Stand-in for the ObjectIdentifier class of the BACnet4J stack (not served by any registry): the
// identifier of a BACnet object, its type and instance number.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.util.queue.ByteQueue;

public class ObjectIdentifier extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private ObjectType objectType;
  private int instanceNumber;
  
  public ObjectIdentifier(ObjectType objectType, int instanceNumber)
  {
    this.objectType = objectType;
    this.instanceNumber = instanceNumber;
  }
  
  public ObjectIdentifier(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectType getObjectType()
  {
    return objectType;
  }
  
  public int getInstanceNumber()
  {
    return instanceNumber;
  }
  
  @Override
  public String toString()
  {
    return objectType + " " + instanceNumber;
  }
}
