// Stand-in for HostConfigInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the configuration of a host.
package com.vmware.vim25;

public class HostConfigInfo
{
  protected AboutInfo product;
  protected HostNetworkInfo network;
  
  public AboutInfo getProduct()
  {
    return product;
  }
  
  public void setProduct(AboutInfo value)
  {
    this.product = value;
  }
  
  public HostNetworkInfo getNetwork()
  {
    return network;
  }
  
  public void setNetwork(HostNetworkInfo value)
  {
    this.network = value;
  }
}
