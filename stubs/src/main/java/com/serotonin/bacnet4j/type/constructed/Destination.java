// Stand-in for the Destination class of the BACnet4J stack (not served by any registry): a recipient of notifications with the days, times and transitions it gets them for.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class Destination extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private DaysOfWeek validDays;
  private Time fromTime;
  private Time toTime;
  private Recipient recipient;
  private UnsignedInteger processIdentifier;
  private Boolean issueConfirmedNotifications;
  private EventTransitionBits transitions;
  
  public Destination(DaysOfWeek validDays, Time fromTime, Time toTime, Recipient recipient, UnsignedInteger processIdentifier, Boolean issueConfirmedNotifications, EventTransitionBits transitions)
  {
    this.validDays = validDays;
    this.fromTime = fromTime;
    this.toTime = toTime;
    this.recipient = recipient;
    this.processIdentifier = processIdentifier;
    this.issueConfirmedNotifications = issueConfirmedNotifications;
    this.transitions = transitions;
  }
  
  public Destination(ByteQueue queue)
  {
    read(queue);
  }
  
  public DaysOfWeek getValidDays()
  {
    return validDays;
  }
  
  public Time getFromTime()
  {
    return fromTime;
  }
  
  public Time getToTime()
  {
    return toTime;
  }
  
  public Recipient getRecipient()
  {
    return recipient;
  }
  
  public UnsignedInteger getProcessIdentifier()
  {
    return processIdentifier;
  }
  
  public Boolean getIssueConfirmedNotifications()
  {
    return issueConfirmedNotifications;
  }
  
  public EventTransitionBits getTransitions()
  {
    return transitions;
  }
  
  /**
   * A destination valid on all days, all day long.
   */
  public Destination(Recipient recipient, UnsignedInteger processIdentifier, Boolean issueConfirmedNotifications, EventTransitionBits transitions)
  {
    this(new DaysOfWeek(true), new Time(0, 0, 0, 0), new Time(23, 59, 59, 99), recipient, processIdentifier, issueConfirmedNotifications, transitions);
  }
  
  @Override
  public String toString()
  {
    return "Destination[" + "validDays=" + validDays + ", " + "fromTime=" + fromTime + ", " + "toTime=" + toTime + ", " + "recipient=" + recipient + ", " + "processIdentifier=" + processIdentifier + ", " + "issueConfirmedNotifications=" + issueConfirmedNotifications + ", " + "transitions=" + transitions + "]";
  }
}
