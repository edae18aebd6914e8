// Stand-in for the ReadAccessResult class of the BACnet4J stack (not served by any registry): the
// answer to one object of a ReadPropertyMultiple request, a value or an error per property.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class ReadAccessResult extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ObjectIdentifier objectIdentifier;
  private SequenceOf<Result> listOfResults;
  
  public ReadAccessResult(ObjectIdentifier objectIdentifier, SequenceOf<Result> listOfResults)
  {
    this.objectIdentifier = objectIdentifier;
    this.listOfResults = listOfResults;
  }
  
  public ReadAccessResult(ByteQueue queue)
  {
    read(queue);
  }
  
  public ObjectIdentifier getObjectIdentifier()
  {
    return objectIdentifier;
  }
  
  public SequenceOf<Result> getListOfResults()
  {
    return listOfResults;
  }
  
  @Override
  public String toString()
  {
    return objectIdentifier + " " + listOfResults;
  }
  
  /**
   * The result for one property: its value (choice 4) or the error the device gave (choice 5).
   */
  public static class Result extends BaseType
  {
    private static final long serialVersionUID = 1L;
    
    private PropertyIdentifier propertyIdentifier;
    private UnsignedInteger propertyArrayIndex;
    private Choice readResult;
    
    public Result(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable readResult)
    {
      this.propertyIdentifier = propertyIdentifier;
      this.propertyArrayIndex = propertyArrayIndex;
      this.readResult = new Choice(readResult instanceof BACnetError ? 5 : 4, readResult);
    }
    
    public Result(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, BACnetError readResult)
    {
      this(propertyIdentifier, propertyArrayIndex, (Encodable) readResult);
    }
    
    public Result(ByteQueue queue)
    {
      read(queue);
    }
    
    public PropertyIdentifier getPropertyIdentifier()
    {
      return propertyIdentifier;
    }
    
    public UnsignedInteger getPropertyArrayIndex()
    {
      return propertyArrayIndex;
    }
    
    public Choice getReadResult()
    {
      return readResult;
    }
    
    public boolean isError()
    {
      return readResult.getDatum() instanceof BACnetError;
    }
    
    @Override
    public String toString()
    {
      return propertyIdentifier + (propertyArrayIndex != null ? "[" + propertyArrayIndex + "]" : "") + "=" + readResult;
    }
  }
}
