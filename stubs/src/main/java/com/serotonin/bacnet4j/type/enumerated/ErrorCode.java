// Stand-in for the ErrorCode enumeration of the BACnet4J stack (not served by any registry): the code of a BACnet error.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class ErrorCode extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Only part of the real class's codes are named here; a value without a constant, such as 1 or
   * 6, still constructs but has no field.
   */
  public static final ErrorCode other = new ErrorCode(0);
  public static final ErrorCode configurationInProgress = new ErrorCode(2);
  public static final ErrorCode deviceBusy = new ErrorCode(3);
  public static final ErrorCode dynamicCreationNotSupported = new ErrorCode(4);
  public static final ErrorCode fileAccessDenied = new ErrorCode(5);
  public static final ErrorCode inconsistentParameters = new ErrorCode(7);
  public static final ErrorCode inconsistentSelectionCriterion = new ErrorCode(8);
  public static final ErrorCode invalidDataType = new ErrorCode(9);
  public static final ErrorCode invalidFileAccessMethod = new ErrorCode(10);
  public static final ErrorCode invalidFileStartPosition = new ErrorCode(11);
  public static final ErrorCode invalidParameterDataType = new ErrorCode(13);
  public static final ErrorCode invalidTimeStamp = new ErrorCode(14);
  public static final ErrorCode missingRequiredParameter = new ErrorCode(16);
  public static final ErrorCode noObjectsOfSpecifiedType = new ErrorCode(17);
  public static final ErrorCode noSpaceForObject = new ErrorCode(18);
  public static final ErrorCode noSpaceToAddListElement = new ErrorCode(19);
  public static final ErrorCode noSpaceToWriteProperty = new ErrorCode(20);
  public static final ErrorCode noVtSessionsAvailable = new ErrorCode(21);
  public static final ErrorCode propertyIsNotAList = new ErrorCode(22);
  public static final ErrorCode objectDeletionNotPermitted = new ErrorCode(23);
  public static final ErrorCode objectIdentifierAlreadyExists = new ErrorCode(24);
  public static final ErrorCode operationalProblem = new ErrorCode(25);
  public static final ErrorCode passwordFailure = new ErrorCode(26);
  public static final ErrorCode readAccessDenied = new ErrorCode(27);
  public static final ErrorCode serviceRequestDenied = new ErrorCode(29);
  public static final ErrorCode timeout = new ErrorCode(30);
  public static final ErrorCode unknownObject = new ErrorCode(31);
  public static final ErrorCode unknownProperty = new ErrorCode(32);
  public static final ErrorCode unknownVtClass = new ErrorCode(34);
  public static final ErrorCode unknownVtSession = new ErrorCode(35);
  public static final ErrorCode unsupportedObjectType = new ErrorCode(36);
  public static final ErrorCode valueOutOfRange = new ErrorCode(37);
  public static final ErrorCode vtSessionAlreadyClosed = new ErrorCode(38);
  public static final ErrorCode vtSessionTerminationFailure = new ErrorCode(39);
  public static final ErrorCode writeAccessDenied = new ErrorCode(40);
  public static final ErrorCode characterSetNotSupported = new ErrorCode(41);
  public static final ErrorCode invalidArrayIndex = new ErrorCode(42);
  public static final ErrorCode abortOther = new ErrorCode(56);
  
  public ErrorCode(int value)
  {
    super(value);
  }
  
  public ErrorCode(ByteQueue queue)
  {
    super(queue);
  }
}
