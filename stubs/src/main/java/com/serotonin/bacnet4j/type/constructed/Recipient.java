// Stand-in for the Recipient class of the BACnet4J stack (not served by any registry): the recipient of notifications: a device or a network address.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.util.queue.ByteQueue;

public class Recipient extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier objectIdentifier;
  private Address address;
  
  public Recipient(ObjectIdentifier objectIdentifier)
  {
    this.objectIdentifier = objectIdentifier;
  }
  
  public Recipient(Address address)
  {
    this.address = address;
  }
  
  public Recipient(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean isObjectIdentifier()
  {
    return objectIdentifier != null;
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  public boolean isAddress()
  {
    return address != null;
  }
  
  public Address getAddress()
  {
    return address;
  }
  
  @Override
  public String toString()
  {
    return objectIdentifier != null ? String.valueOf(objectIdentifier) : String.valueOf(address);
  }
}
