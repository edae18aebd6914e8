// Stand-in for the ReadPropertyAck class of the BACnet4J stack (not served by any registry): the
// answer to a ReadProperty request, the value read.
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ReadPropertyAck extends AcknowledgementService
{
  private static final long serialVersionUID = 1L;
  
  private final ObjectIdentifier eventObjectIdentifier;
  private final PropertyIdentifier propertyIdentifier;
  private final UnsignedInteger propertyArrayIndex;
  private final Encodable value;
  
  public ReadPropertyAck(ObjectIdentifier eventObjectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value)
  {
    this.eventObjectIdentifier = eventObjectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.value = value;
  }
  
  /**
   * Sole getter here; BACnet4J also exposes the object, property and array index.
   */
  public Encodable getValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return eventObjectIdentifier + " " + propertyIdentifier + (propertyArrayIndex != null ? "[" + propertyArrayIndex + "]" : "") + " = " + value;
  }
}
