// Stand-in for the VtSession class of the BACnet4J stack (not served by any registry): a virtual terminal session.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class VtSession extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private UnsignedInteger localVtSessionId;
  private UnsignedInteger remoteVtSessionId;
  private Address remoteVtAddress;
  
  public VtSession(UnsignedInteger localVtSessionId, UnsignedInteger remoteVtSessionId, Address remoteVtAddress)
  {
    this.localVtSessionId = localVtSessionId;
    this.remoteVtSessionId = remoteVtSessionId;
    this.remoteVtAddress = remoteVtAddress;
  }
  
  public VtSession(ByteQueue queue)
  {
    read(queue);
  }
  
  public UnsignedInteger getLocalVtSessionId()
  {
    return localVtSessionId;
  }
  
  public UnsignedInteger getRemoteVtSessionId()
  {
    return remoteVtSessionId;
  }
  
  public Address getRemoteVtAddress()
  {
    return remoteVtAddress;
  }
  
  @Override
  public String toString()
  {
    return "VtSession[" + "localVtSessionId=" + localVtSessionId + ", " + "remoteVtSessionId=" + remoteVtSessionId + ", " + "remoteVtAddress=" + remoteVtAddress + "]";
  }
}
