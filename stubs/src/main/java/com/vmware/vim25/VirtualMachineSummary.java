// Stand-in for VirtualMachineSummary of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the summary of a virtual machine.
package com.vmware.vim25;

public class VirtualMachineSummary
{
  protected VirtualMachineRuntimeInfo runtime;
  protected VirtualMachineGuestSummary guest;
  
  public VirtualMachineRuntimeInfo getRuntime()
  {
    return runtime;
  }
  
  public void setRuntime(VirtualMachineRuntimeInfo value)
  {
    this.runtime = value;
  }
  
  public VirtualMachineGuestSummary getGuest()
  {
    return guest;
  }
  
  public void setGuest(VirtualMachineGuestSummary value)
  {
    this.guest = value;
  }
}
