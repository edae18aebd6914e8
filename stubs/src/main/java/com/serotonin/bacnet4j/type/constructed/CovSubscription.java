// Stand-in for the CovSubscription class of the BACnet4J stack (not served by any registry): a change of value subscription held by a device.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class CovSubscription extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private RecipientProcess recipient;
  private ObjectPropertyReference monitoredPropertyReference;
  private Boolean issueConfirmedNotifications;
  private UnsignedInteger timeRemaining;
  private Real covIncrement;
  
  public CovSubscription(RecipientProcess recipient, ObjectPropertyReference monitoredPropertyReference, Boolean issueConfirmedNotifications, UnsignedInteger timeRemaining, Real covIncrement)
  {
    this.recipient = recipient;
    this.monitoredPropertyReference = monitoredPropertyReference;
    this.issueConfirmedNotifications = issueConfirmedNotifications;
    this.timeRemaining = timeRemaining;
    this.covIncrement = covIncrement;
  }
  
  public CovSubscription(ByteQueue queue)
  {
    read(queue);
  }
  
  public RecipientProcess getRecipient()
  {
    return recipient;
  }
  
  public ObjectPropertyReference getMonitoredPropertyReference()
  {
    return monitoredPropertyReference;
  }
  
  public Boolean getIssueConfirmedNotifications()
  {
    return issueConfirmedNotifications;
  }
  
  public UnsignedInteger getTimeRemaining()
  {
    return timeRemaining;
  }
  
  public Real getCovIncrement()
  {
    return covIncrement;
  }
  
  @Override
  public String toString()
  {
    return "CovSubscription[" + "recipient=" + recipient + ", " + "monitoredPropertyReference=" + monitoredPropertyReference + ", " + "issueConfirmedNotifications=" + issueConfirmedNotifications + ", " + "timeRemaining=" + timeRemaining + ", " + "covIncrement=" + covIncrement + "]";
  }
}
