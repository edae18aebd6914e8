// Stand-in for HostVirtualNic of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a virtual network interface of a host.
package com.vmware.vim25;

public class HostVirtualNic
{
  protected HostVirtualNicSpec spec;
  
  public HostVirtualNicSpec getSpec()
  {
    return spec;
  }
  
  public void setSpec(HostVirtualNicSpec value)
  {
    this.spec = value;
  }
}
