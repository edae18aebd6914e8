// Stand-in for the ReadRangeRequest class of the BACnet4J stack (not served by any registry): a request to read part of a list property.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ReadRangeRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 26;
  
  private final ObjectIdentifier objectIdentifier;
  private final PropertyIdentifier propertyIdentifier;
  private final UnsignedInteger propertyArrayIndex;
  private final Range range;
  
  public ReadRangeRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Range range)
  {
    this.objectIdentifier = objectIdentifier;
    this.propertyIdentifier = propertyIdentifier;
    this.propertyArrayIndex = propertyArrayIndex;
    this.range = range;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  /**
   * The part of a list to read.
   */
  public abstract static class Range extends com.serotonin.bacnet4j.type.constructed.BaseType
  {
    private static final long serialVersionUID = 1L;
    
    protected final SignedInteger count;
    
    protected Range(SignedInteger count)
    {
      this.count = count;
    }
  }
  
  /**
   * Count items from a position (from 1).
   */
  public static class ByPosition extends Range
  {
    private static final long serialVersionUID = 1L;
    
    private final UnsignedInteger referenceIndex;
    
    public ByPosition(UnsignedInteger referenceIndex, SignedInteger count)
    {
      super(count);
      this.referenceIndex = referenceIndex;
    }
    
    @Override
    public String toString()
    {
      return "position " + referenceIndex + ", count " + count;
    }
  }
  
  /**
   * Count items from a sequence number.
   */
  public static class BySequenceNumber extends Range
  {
    private static final long serialVersionUID = 1L;
    
    private final UnsignedInteger referenceSequenceNumber;
    
    public BySequenceNumber(UnsignedInteger referenceSequenceNumber, SignedInteger count)
    {
      super(count);
      this.referenceSequenceNumber = referenceSequenceNumber;
    }
    
    @Override
    public String toString()
    {
      return "sequence number " + referenceSequenceNumber + ", count " + count;
    }
  }
  
  /**
   * Count items from a time.
   */
  public static class ByTime extends Range
  {
    private static final long serialVersionUID = 1L;
    
    private final DateTime referenceTime;
    
    public ByTime(DateTime referenceTime, SignedInteger count)
    {
      super(count);
      this.referenceTime = referenceTime;
    }
    
    @Override
    public String toString()
    {
      return "time " + referenceTime + ", count " + count;
    }
  }
  
  @Override
  public String toString()
  {
    return "ReadRangeRequest(" + objectIdentifier + ", " + propertyIdentifier + ", " + propertyArrayIndex + ", " + range + ")";
  }
}
