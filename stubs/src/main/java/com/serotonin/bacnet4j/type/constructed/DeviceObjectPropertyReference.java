// Stand-in for the DeviceObjectPropertyReference class of the BACnet4J stack (not served by any registry): a property of an object, possibly in another device.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class DeviceObjectPropertyReference extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier objectIdentifier;
  private PropertyIdentifier propertyIdentifier;
  private UnsignedInteger propertyArrayIndex;
  private ObjectIdentifier deviceIdentifier;
  
  public DeviceObjectPropertyReference(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, ObjectIdentifier deviceIdentifier)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.deviceIdentifier = deviceIdentifier;
  }
  
  public DeviceObjectPropertyReference(ByteQueue queue)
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
  
  public ObjectIdentifier getDeviceIdentifier()
  {
    return deviceIdentifier;
  }
  
  @Override
  public String toString()
  {
    return "DeviceObjectPropertyReference[" + "objectIdentifier=" + objectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "deviceIdentifier=" + deviceIdentifier + "]";
  }
}
