// Stand-in for HostSystemPowerState of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the power state of a host.
package com.vmware.vim25;

/**
 * The SDK enum also has fromValue(String) to map a wire string back; this stub does not.
 */
public enum HostSystemPowerState
{
  POWERED_ON("poweredOn"),
  POWERED_OFF("poweredOff"),
  STANDBY("standBy"),
  UNKNOWN("unknown");
  
  private final String value;
  
  HostSystemPowerState(String value)
  {
    this.value = value;
  }
  
  public String value()
  {
    return value;
  }
}
