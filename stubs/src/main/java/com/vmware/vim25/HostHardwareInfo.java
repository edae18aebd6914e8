// Stand-in for HostHardwareInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the hardware of a host.
package com.vmware.vim25;

public class HostHardwareInfo
{
  protected HostBIOSInfo biosInfo;
  protected HostCpuInfo cpuInfo;
  protected long memorySize;
  
  public HostBIOSInfo getBiosInfo()
  {
    return biosInfo;
  }
  
  public void setBiosInfo(HostBIOSInfo value)
  {
    this.biosInfo = value;
  }
  
  public HostCpuInfo getCpuInfo()
  {
    return cpuInfo;
  }
  
  public void setCpuInfo(HostCpuInfo value)
  {
    this.cpuInfo = value;
  }
  
  public long getMemorySize()
  {
    return memorySize;
  }
  
  public void setMemorySize(long value)
  {
    this.memorySize = value;
  }
}
