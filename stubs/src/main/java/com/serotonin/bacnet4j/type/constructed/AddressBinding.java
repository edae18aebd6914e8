// Stand-in for the AddressBinding class of the BACnet4J stack (not served by any registry): a device and the network address it is reached at.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.util.queue.ByteQueue;

public class AddressBinding extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier deviceObjectIdentifier;
  private Address deviceAddress;
  
  public AddressBinding(ObjectIdentifier deviceObjectIdentifier, Address deviceAddress)
  {
    this.deviceObjectIdentifier = deviceObjectIdentifier;
    this.deviceAddress = deviceAddress;
  }
  
  public AddressBinding(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getDeviceObjectIdentifier()
  {
    return deviceObjectIdentifier;
  }
  
  public Address getDeviceAddress()
  {
    return deviceAddress;
  }
  
  @Override
  public String toString()
  {
    return "AddressBinding[" + "deviceObjectIdentifier=" + deviceObjectIdentifier + ", " + "deviceAddress=" + deviceAddress + "]";
  }
}
