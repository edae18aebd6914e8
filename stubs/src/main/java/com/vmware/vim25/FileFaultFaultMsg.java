// Stand-in for FileFaultFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for a file fault.
package com.vmware.vim25;

public class FileFaultFaultMsg extends Exception
{
  public FileFaultFaultMsg(String message)
  {
    super(message);
  }
  
  public FileFaultFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
