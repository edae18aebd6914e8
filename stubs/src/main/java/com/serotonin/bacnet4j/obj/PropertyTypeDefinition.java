// Stand-in for the PropertyTypeDefinition class of the BACnet4J stack (not served by any registry):
// a property an object type has, the class of its value (of each item for a list) and whether it
// is required.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

public class PropertyTypeDefinition
{
  private final ObjectType objectType;
  private final PropertyIdentifier propertyIdentifier;
  private final Class<? extends Encodable> clazz;
  private final boolean sequence;
  private final boolean required;
  
  public PropertyTypeDefinition(ObjectType objectType, PropertyIdentifier propertyIdentifier, Class<? extends Encodable> clazz, boolean sequence, boolean required)
  {
    this.objectType = objectType;
    this.propertyIdentifier = propertyIdentifier;
    this.clazz = clazz;
    this.sequence = sequence;
    this.required = required;
  }
  
  public ObjectType getObjectType()
  {
    return objectType;
  }
  
  public PropertyIdentifier getPropertyIdentifier()
  {
    return propertyIdentifier;
  }
  
  public Class<? extends Encodable> getClazz()
  {
    return clazz;
  }
  
  public boolean isSequence()
  {
    return sequence;
  }
  
  public boolean isRequired()
  {
    return required;
  }
  
  @Override
  public String toString()
  {
    return objectType + " " + propertyIdentifier + ": " + clazz.getSimpleName() + (sequence ? "[]" : "");
  }
}
