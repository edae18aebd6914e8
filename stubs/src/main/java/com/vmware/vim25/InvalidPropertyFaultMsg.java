// Stand-in for InvalidPropertyFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for an invalid property path.
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class InvalidPropertyFaultMsg extends Exception
{
  public InvalidPropertyFaultMsg(String message)
  {
    super(message);
  }
  
  public InvalidPropertyFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
