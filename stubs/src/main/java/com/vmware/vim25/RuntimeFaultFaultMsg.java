// Stand-in for RuntimeFaultFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for a server runtime fault.
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class RuntimeFaultFaultMsg extends Exception
{
  public RuntimeFaultFaultMsg(String message)
  {
    super(message);
  }
  
  public RuntimeFaultFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
