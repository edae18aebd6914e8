// Stand-in for the PropertyValue class of the BACnet4J stack (not served by any registry): a property and its value (with array index and write priority).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class PropertyValue extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private PropertyIdentifier propertyIdentifier;
  private UnsignedInteger propertyArrayIndex;
  private Encodable value;
  private UnsignedInteger priority;
  
  public PropertyValue(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value, UnsignedInteger priority)
  {
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.value = value;
    this.priority = priority;
  }
  
  public PropertyValue(ByteQueue queue)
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
  
  public Encodable getValue()
  {
    return value;
  }
  
  public UnsignedInteger getPriority()
  {
    return priority;
  }
  
  @Override
  public String toString()
  {
    return "PropertyValue[" + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "value=" + value + ", " + "priority=" + priority + "]";
  }
}
