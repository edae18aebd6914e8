// Stand-in for the SubscribeCOVRequest class of the BACnet4J stack (not served by any registry): a request to subscribe to (or cancel) the change of value notifications of an object.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class SubscribeCOVRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 5;
  
  private final UnsignedInteger subscriberProcessIdentifier;
  private final ObjectIdentifier monitoredObjectIdentifier;
  private final Boolean issueConfirmedNotifications;
  private final UnsignedInteger lifetime;
  
  public SubscribeCOVRequest(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier monitoredObjectIdentifier, Boolean issueConfirmedNotifications, UnsignedInteger lifetime)
  {
    this.subscriberProcessIdentifier = subscriberProcessIdentifier;
    this.monitoredObjectIdentifier = monitoredObjectIdentifier;
    this.issueConfirmedNotifications = issueConfirmedNotifications;
    this.lifetime = lifetime;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  @Override
  public String toString()
  {
    return "SubscribeCOVRequest(" + subscriberProcessIdentifier + ", " + monitoredObjectIdentifier + ", " + issueConfirmedNotifications + ", " + lifetime + ")";
  }
}
