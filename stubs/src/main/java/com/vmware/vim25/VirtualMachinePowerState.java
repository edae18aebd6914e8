// Stand-in for VirtualMachinePowerState of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the power state of a virtual machine.
package com.vmware.vim25;

/**
 * The SDK enum also has fromValue(String); this stub does not.
 */
public enum VirtualMachinePowerState
{
  POWERED_OFF("poweredOff"),
  POWERED_ON("poweredOn"),
  SUSPENDED("suspended");
  
  private final String value;
  
  VirtualMachinePowerState(String value)
  {
    this.value = value;
  }
  
  public String value()
  {
    return value;
  }
}
