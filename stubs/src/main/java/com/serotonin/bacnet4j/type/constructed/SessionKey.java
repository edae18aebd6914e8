// Stand-in for the SessionKey class of the BACnet4J stack (not served by any registry): a session key and the peer it is shared with.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.util.queue.ByteQueue;

public class SessionKey extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private OctetString sessionKey;
  private Address peerAddress;
  
  public SessionKey(OctetString sessionKey, Address peerAddress)
  {
    this.sessionKey = sessionKey;
    this.peerAddress = peerAddress;
  }
  
  public SessionKey(ByteQueue queue)
  {
    read(queue);
  }
  
  public OctetString getSessionKey()
  {
    return sessionKey;
  }
  
  public Address getPeerAddress()
  {
    return peerAddress;
  }
  
  @Override
  public String toString()
  {
    return "SessionKey[" + "sessionKey=" + sessionKey + ", " + "peerAddress=" + peerAddress + "]";
  }
}
