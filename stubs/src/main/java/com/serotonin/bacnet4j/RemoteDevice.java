// Stand-in for the RemoteDevice class of the BACnet4J stack (not served by any registry): a BACnet
// device on the network, its instance number, address and what it told about itself.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

public class RemoteDevice
{
  private final int instanceNumber;
  private final Address address;
  private String name;
  private ServicesSupported servicesSupported;
  
  public RemoteDevice(int instanceNumber, Address address)
  {
    this.instanceNumber = instanceNumber;
    this.address = address;
  }
  
  public int getInstanceNumber()
  {
    return instanceNumber;
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return new ObjectIdentifier(ObjectType.device, instanceNumber);
  }
  
  public Address getAddress()
  {
    return address;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Null until the device's extended information has been read.
   */
  public ServicesSupported getServicesSupported()
  {
    return servicesSupported;
  }
  
  public void setServicesSupported(ServicesSupported servicesSupported)
  {
    this.servicesSupported = servicesSupported;
  }
  
  @Override
  public String toString()
  {
    return "device " + instanceNumber + (address != null ? " at " + address : "");
  }
}
