// Stand-in for the ErrorAPDUException class of the BACnet4J stack (not served by any registry): a
// device answered a request with an error.
package com.serotonin.bacnet4j.exception;

import com.serotonin.bacnet4j.type.constructed.BACnetError;

public class ErrorAPDUException extends BACnetException
{
  private static final long serialVersionUID = 1L;
  
  private final BACnetError error;
  
  public ErrorAPDUException(BACnetError error)
  {
    super(String.valueOf(error));
    this.error = error;
  }
  
  public BACnetError getBACnetError()
  {
    return error;
  }
}
