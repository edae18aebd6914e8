// Stand-in for HostVirtualNicSpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the specification of a host virtual network interface.
package com.vmware.vim25;

public class HostVirtualNicSpec
{
  protected HostIpConfig ip;
  
  public HostIpConfig getIp()
  {
    return ip;
  }
  
  public void setIp(HostIpConfig value)
  {
    this.ip = value;
  }
}
