// Stand-in for HostCpuInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the processors of a host.
package com.vmware.vim25;

public class HostCpuInfo
{
  protected short numCpuCores;
  protected long hz;
  
  public short getNumCpuCores()
  {
    return numCpuCores;
  }
  
  public void setNumCpuCores(short value)
  {
    this.numCpuCores = value;
  }
  
  public long getHz()
  {
    return hz;
  }
  
  public void setHz(long value)
  {
    this.hz = value;
  }
}
