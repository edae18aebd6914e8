// Stand-in for VirtualMachineGuestSummary of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the guest system of a virtual machine.
package com.vmware.vim25;

public class VirtualMachineGuestSummary
{
  protected String hostName;
  protected String ipAddress;
  protected String toolsVersionStatus2;
  
  public String getHostName()
  {
    return hostName;
  }
  
  public void setHostName(String value)
  {
    this.hostName = value;
  }
  
  public String getIpAddress()
  {
    return ipAddress;
  }
  
  public void setIpAddress(String value)
  {
    this.ipAddress = value;
  }
  
  public String getToolsVersionStatus2()
  {
    return toolsVersionStatus2;
  }
  
  public void setToolsVersionStatus2(String value)
  {
    this.toolsVersionStatus2 = value;
  }
}
