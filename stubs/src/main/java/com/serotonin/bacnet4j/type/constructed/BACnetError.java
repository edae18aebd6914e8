// Stand-in for the BACnetError class of the BACnet4J stack (not served by any registry): an error a device answers with (class and code).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import com.serotonin.util.queue.ByteQueue;

public class BACnetError extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private ErrorClass errorClass;
  private ErrorCode errorCode;
  
  public BACnetError(ErrorClass errorClass, ErrorCode errorCode)
  {
    this.errorClass = errorClass;
    this.errorCode = errorCode;
  }
  
  public BACnetError(ByteQueue queue)
  {
    read(queue);
  }
  
  public ErrorClass getErrorClass()
  {
    return errorClass;
  }
  
  public ErrorCode getErrorCode()
  {
    return errorCode;
  }
  
  @Override
  public String toString()
  {
    return "{errorClass [" + errorClass + "], errorCode [" + errorCode + "]}";
  }
}
