// Stand-in for the ReadPropertyMultipleAck class of the BACnet4J stack (not served by any
// registry): the answer to a ReadPropertyMultiple request, one result per object.
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;

public class ReadPropertyMultipleAck extends AcknowledgementService
{
  private static final long serialVersionUID = 1L;
  
  private final SequenceOf<ReadAccessResult> listOfReadAccessResults;
  
  public ReadPropertyMultipleAck(SequenceOf<ReadAccessResult> listOfReadAccessResults)
  {
    this.listOfReadAccessResults = listOfReadAccessResults;
  }
  
  public SequenceOf<ReadAccessResult> getListOfReadAccessResults()
  {
    return listOfReadAccessResults;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(listOfReadAccessResults);
  }
}
