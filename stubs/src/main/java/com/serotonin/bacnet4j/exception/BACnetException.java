// Stand-in for the BACnetException class of the BACnet4J stack (not served by any registry): a
// failure of a BACnet request.
package com.serotonin.bacnet4j.exception;

public class BACnetException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public BACnetException(String message)
  {
    super(message);
  }
  
  public BACnetException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
