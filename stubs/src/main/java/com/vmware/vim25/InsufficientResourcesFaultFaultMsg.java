// Stand-in for InsufficientResourcesFaultFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for a lack of resources.
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class InsufficientResourcesFaultFaultMsg extends Exception
{
  public InsufficientResourcesFaultFaultMsg(String message)
  {
    super(message);
  }
  
  public InsufficientResourcesFaultFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
