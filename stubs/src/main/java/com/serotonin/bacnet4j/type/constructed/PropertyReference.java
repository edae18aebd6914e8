// Stand-in for the PropertyReference class of the BACnet4J stack (not served by any registry): a property (and array index) of an object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class PropertyReference extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private PropertyIdentifier propertyIdentifier;
  private UnsignedInteger propertyArrayIndex;
  
  public PropertyReference(PropertyIdentifier propertyIdentifier)
  {
    this.propertyIdentifier = propertyIdentifier;
  }
  
  public PropertyReference(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex)
  {
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
  }
  
  public PropertyReference(ByteQueue queue)
  {
    read(queue);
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
    return propertyIdentifier + (propertyArrayIndex != null ? "[" + propertyArrayIndex + "]" : "");
  }
}
