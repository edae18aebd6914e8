// Stand-in for the ReadPropertyMultipleRequest class of the BACnet4J stack (not served by any registry): a request to read properties of several objects at once.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;

public class ReadPropertyMultipleRequest extends ConfirmedRequestService
{
  private static final long serialVersionUID = 1L;
  
  public static final byte TYPE_ID = 14;
  
  private final SequenceOf<ReadAccessSpecification> listOfReadAccessSpecs;
  
  public ReadPropertyMultipleRequest(SequenceOf<ReadAccessSpecification> listOfReadAccessSpecs)
  {
    this.listOfReadAccessSpecs = listOfReadAccessSpecs;
  }
  
  @Override
  public byte getChoiceId()
  {
    return TYPE_ID;
  }
  
  public SequenceOf<ReadAccessSpecification> getListOfReadAccessSpecs()
  {
    return listOfReadAccessSpecs;
  }
  
  @Override
  public String toString()
  {
    return "ReadPropertyMultipleRequest(" + listOfReadAccessSpecs + ")";
  }
}
