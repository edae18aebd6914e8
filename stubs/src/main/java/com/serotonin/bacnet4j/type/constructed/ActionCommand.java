// Stand-in for the ActionCommand class of the BACnet4J stack (not served by any registry): one command of a command object's action list.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class ActionCommand extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier deviceIdentifier;
  private ObjectIdentifier objectIdentifier;
  private PropertyIdentifier propertyIdentifier;
  private UnsignedInteger propertyArrayIndex;
  private Encodable propertyValue;
  private UnsignedInteger priority;
  private UnsignedInteger postDelay;
  private Boolean quitOnFailure;
  private Boolean writeSuccessful;
  
  public ActionCommand(ObjectIdentifier deviceIdentifier, ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable propertyValue, UnsignedInteger priority, UnsignedInteger postDelay, Boolean quitOnFailure, Boolean writeSuccessful)
  {
    this.deviceIdentifier = deviceIdentifier;
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.propertyValue = propertyValue;
    this.priority = priority;
    this.postDelay = postDelay;
    this.quitOnFailure = quitOnFailure;
    this.writeSuccessful = writeSuccessful;
  }
  
  public ActionCommand(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getDeviceIdentifier()
  {
    return deviceIdentifier;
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
  
  public Encodable getPropertyValue()
  {
    return propertyValue;
  }
  
  public UnsignedInteger getPriority()
  {
    return priority;
  }
  
  public UnsignedInteger getPostDelay()
  {
    return postDelay;
  }
  
  public Boolean getQuitOnFailure()
  {
    return quitOnFailure;
  }
  
  public Boolean getWriteSuccessful()
  {
    return writeSuccessful;
  }
  
  @Override
  public String toString()
  {
    return "ActionCommand[" + "deviceIdentifier=" + deviceIdentifier + ", " + "objectIdentifier=" + objectIdentifier + ", " + "propertyIdentifier=" + propertyIdentifier + ", " + "propertyArrayIndex=" + propertyArrayIndex + ", " + "propertyValue=" + propertyValue + ", " + "priority=" + priority + ", " + "postDelay=" + postDelay + ", " + "quitOnFailure=" + quitOnFailure + ", " + "writeSuccessful=" + writeSuccessful + "]";
  }
}
