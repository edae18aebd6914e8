// Stand-in for InvalidStateFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for an operation in a wrong state.
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class InvalidStateFaultMsg extends Exception
{
  public InvalidStateFaultMsg(String message)
  {
    super(message);
  }
  
  public InvalidStateFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
