// Stand-in for the WritePropertyRequest class of the BACnet4J stack (not served by any registry): a request to write one property.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class WritePropertyRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 15;
  
  private final ObjectIdentifier objectIdentifier;
  private final PropertyIdentifier propertyIdentifier;
  private final UnsignedInteger propertyArrayIndex;
  private final Encodable propertyValue;
  private final UnsignedInteger priority;
  
  public WritePropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable propertyValue, UnsignedInteger priority)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.propertyValue = propertyValue;
    this.priority = priority;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  @Override
  public String toString()
  {
    return "WritePropertyRequest(" + objectIdentifier + ", " + propertyIdentifier + ", " + propertyArrayIndex + ", " + propertyValue + ", " + priority + ")";
  }
}
