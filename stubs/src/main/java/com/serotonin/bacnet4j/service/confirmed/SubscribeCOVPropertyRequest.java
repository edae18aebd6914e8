// Stand-in for the SubscribeCOVPropertyRequest class of the BACnet4J stack (not served by any registry): a request to subscribe to the change of value notifications of one property.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class SubscribeCOVPropertyRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 28;
  
  private final UnsignedInteger subscriberProcessIdentifier;
  private final ObjectIdentifier monitoredObjectIdentifier;
  private final Boolean issueConfirmedNotifications;
  private final UnsignedInteger lifetime;
  private final PropertyReference monitoredPropertyIdentifier;
  private final Real covIncrement;
  
  public SubscribeCOVPropertyRequest(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier monitoredObjectIdentifier, Boolean issueConfirmedNotifications, UnsignedInteger lifetime, PropertyReference monitoredPropertyIdentifier, Real covIncrement)
  {
    this.subscriberProcessIdentifier = subscriberProcessIdentifier;
    this.monitoredObjectIdentifier = monitoredObjectIdentifier;
    this.issueConfirmedNotifications = issueConfirmedNotifications;
    this.lifetime = lifetime;
    this.monitoredPropertyIdentifier = monitoredPropertyIdentifier;
    this.covIncrement = covIncrement;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  @Override
  public String toString()
  {
    return "SubscribeCOVPropertyRequest(" + subscriberProcessIdentifier + ", " + monitoredObjectIdentifier + ", " + issueConfirmedNotifications + ", " + lifetime + ", " + monitoredPropertyIdentifier + ", " + covIncrement + ")";
  }
}
