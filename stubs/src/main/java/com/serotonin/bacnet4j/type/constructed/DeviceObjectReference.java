// Stand-in for the DeviceObjectReference class of the BACnet4J stack (not served by any registry): an object, possibly in another device.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.util.queue.ByteQueue;

public class DeviceObjectReference extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier deviceIdentifier;
  private ObjectIdentifier objectIdentifier;
  
  public DeviceObjectReference(ObjectIdentifier deviceIdentifier, ObjectIdentifier objectIdentifier)
  {
    this.deviceIdentifier = deviceIdentifier;
    this.objectIdentifier = objectIdentifier;
  }
  
  public DeviceObjectReference(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getDeviceIdentifier()
  {
    return deviceIdentifier;
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  @Override
  public String toString()
  {
    return deviceIdentifier + " " + objectIdentifier;
  }
}
