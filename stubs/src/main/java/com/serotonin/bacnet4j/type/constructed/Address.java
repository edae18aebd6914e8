// Stand-in for the Address class of the BACnet4J stack (not served by any registry): the network
// address of a BACnet device, a network number and a MAC address (for BACnet/IP the IPv4 address
// and port).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class Address extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  public static final int LOCAL_NETWORK = 0;
  
  private UnsignedInteger networkNumber;
  private OctetString macAddress;
  
  public Address(int networkNumber, OctetString macAddress)
  {
    this.networkNumber = new UnsignedInteger(networkNumber);
    this.macAddress = macAddress;
  }
  
  public Address(int networkNumber, byte[] ipAddress, int port)
  {
    this(networkNumber, new OctetString(ipAddress, port));
  }
  
  /**
   * A BACnet/IP address on the local network.
   */
  public Address(byte[] ipAddress, int port)
  {
    this(LOCAL_NETWORK, ipAddress, port);
  }
  
  public Address(ByteQueue queue)
  {
    read(queue);
  }
  
  public UnsignedInteger getNetworkNumber()
  {
    return networkNumber;
  }
  
  public OctetString getMacAddress()
  {
    return macAddress;
  }
  
  @Override
  public String toString()
  {
    return networkNumber + " " + macAddress;
  }
}
