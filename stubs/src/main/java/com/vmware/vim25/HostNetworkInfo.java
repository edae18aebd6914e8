// Stand-in for HostNetworkInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the network configuration of a host.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkInfo
{
  protected List<HostVirtualNic> vnic;
  
  public List<HostVirtualNic> getVnic()
  {
    if (vnic == null)
    {
      vnic = new ArrayList<HostVirtualNic>();
    }
    return vnic;
  }
}
