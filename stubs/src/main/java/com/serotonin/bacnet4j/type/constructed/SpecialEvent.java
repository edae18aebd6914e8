// Stand-in for the SpecialEvent class of the BACnet4J stack (not served by any registry): an
// exception to a weekly schedule, for a calendar entry or the days of a calendar object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class SpecialEvent extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private CalendarEntry calendarEntry;
  private ObjectIdentifier calendarReference;
  private SequenceOf<TimeValue> listOfTimeValues;
  private UnsignedInteger eventPriority;
  
  public SpecialEvent(CalendarEntry calendarEntry, SequenceOf<TimeValue> listOfTimeValues, UnsignedInteger eventPriority)
  {
    this.calendarEntry = calendarEntry;
    this.listOfTimeValues = listOfTimeValues;
    this.eventPriority = eventPriority;
  }
  
  public SpecialEvent(ObjectIdentifier calendarReference, SequenceOf<TimeValue> listOfTimeValues, UnsignedInteger eventPriority)
  {
    this.calendarReference = calendarReference;
    this.listOfTimeValues = listOfTimeValues;
    this.eventPriority = eventPriority;
  }
  
  public SpecialEvent(ByteQueue queue)
  {
    read(queue);
  }
  
  public boolean isCalendarReference()
  {
    return calendarReference != null;
  }
  
  public CalendarEntry getCalendarEntry()
  {
    return calendarEntry;
  }
  
  public ObjectIdentifier getCalendarReference()
  {
    return calendarReference;
  }
  
  public SequenceOf<TimeValue> getListOfTimeValues()
  {
    return listOfTimeValues;
  }
  
  public UnsignedInteger getEventPriority()
  {
    return eventPriority;
  }
  
  @Override
  public String toString()
  {
    return (calendarReference != null ? String.valueOf(calendarReference) : String.valueOf(calendarEntry)) + " " + listOfTimeValues + " (" + eventPriority + ")";
  }
}
