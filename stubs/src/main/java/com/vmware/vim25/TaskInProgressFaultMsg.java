// Stand-in for TaskInProgressFaultMsg of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the fault the server reports for a busy object (a task in progress).
package com.vmware.vim25;

/**
 * Carries no fault info; the SDK class holds one, read by getFaultInfo().
 */
public class TaskInProgressFaultMsg extends Exception
{
  public TaskInProgressFaultMsg(String message)
  {
    super(message);
  }
  
  public TaskInProgressFaultMsg(String message, Throwable cause)
  {
    super(message, cause);
  }
}
