// Stand-in for the ReadPropertyRequest class of the BACnet4J stack (not served by any registry): a request to read one property.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ReadPropertyRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 12;
  
  private final ObjectIdentifier objectIdentifier;
  private final PropertyIdentifier propertyIdentifier;
  private final UnsignedInteger propertyArrayIndex;
  
  public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  public PropertyIdentifier getPropertyIdentifier()
  {
    return propertyIdentifier;
  }
  
  public UnsignedInteger getPropertyArrayIndex()
  {
    return propertyArrayIndex;
  }
  
  @Override
  public String toString()
  {
    return "ReadPropertyRequest(" + objectIdentifier + ", " + propertyIdentifier + ", " + propertyArrayIndex + ")";
  }
}
