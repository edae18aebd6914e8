// Stand-in for the ObjectPropertyReference class of the BACnet4J stack (not served by any registry): a property of an object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class ObjectPropertyReference extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier objectIdentifier;
  private PropertyIdentifier propertyIdentifier;
  private UnsignedInteger propertyArrayIndex;
  
  public ObjectPropertyReference(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
  }
  
  public ObjectPropertyReference(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
  }
  
  public ObjectPropertyReference(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  public PropertyIdentifier getPropertyIdentifier()
  {
    return propertyIdentifier;
  }
  
  public UnsignedInteger getPropertyArrayIndex()
  {
    return propertyArrayIndex;
  }
  
  @Override
  public String toString()
  {
    return objectIdentifier + " " + propertyIdentifier + (propertyArrayIndex != null ? "[" + propertyArrayIndex + "]" : "");
  }
}
