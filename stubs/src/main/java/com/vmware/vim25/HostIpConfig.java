// Stand-in for HostIpConfig of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the IP configuration of a host network interface.
package com.vmware.vim25;

public class HostIpConfig
{
  protected String ipAddress;
  
  public String getIpAddress()
  {
    return ipAddress;
  }
  
  public void setIpAddress(String value)
  {
    this.ipAddress = value;
  }
}
