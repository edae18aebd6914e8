// Stand-in for VmConfigFaultFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for a virtual machine configuration fault.
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class VmConfigFaultFaultMsg extends Exception
{
  public VmConfigFaultFaultMsg(String message)
  {
    super(message);
  }
  
  public VmConfigFaultFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
