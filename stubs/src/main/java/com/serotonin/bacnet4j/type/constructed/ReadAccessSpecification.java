// Stand-in for the ReadAccessSpecification class of the BACnet4J stack (not served by any registry): an object and the properties to read of it.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.util.queue.ByteQueue;

public class ReadAccessSpecification extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier objectIdentifier;
  private SequenceOf<PropertyReference> listOfPropertyReferences;
  
  public ReadAccessSpecification(ObjectIdentifier objectIdentifier, SequenceOf<PropertyReference> listOfPropertyReferences)
  {
    this.objectIdentifier = objectIdentifier;
    this.listOfPropertyReferences = listOfPropertyReferences;
  }
  
  public ReadAccessSpecification(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  public SequenceOf<PropertyReference> getListOfPropertyReferences()
  {
    return listOfPropertyReferences;
  }
  
  @Override
  public String toString()
  {
    return "ReadAccessSpecification[" + "objectIdentifier=" + objectIdentifier + ", " + "listOfPropertyReferences=" + listOfPropertyReferences + "]";
  }
}
