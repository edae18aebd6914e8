// Stand-in for VirtualMachineRuntimeInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the runtime state of a virtual machine.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachineRuntimeInfo
{
  protected VirtualMachinePowerState powerState;
  protected ManagedObjectReference host;
  protected XMLGregorianCalendar bootTime;
  protected XMLGregorianCalendar suspendTime;
  protected Boolean cleanPowerOff;
  
  public VirtualMachinePowerState getPowerState()
  {
    return powerState;
  }
  
  public void setPowerState(VirtualMachinePowerState value)
  {
    this.powerState = value;
  }
  
  public ManagedObjectReference getHost()
  {
    return host;
  }
  
  public void setHost(ManagedObjectReference value)
  {
    this.host = value;
  }
  
  public XMLGregorianCalendar getBootTime()
  {
    return bootTime;
  }
  
  public void setBootTime(XMLGregorianCalendar value)
  {
    this.bootTime = value;
  }
  
  public XMLGregorianCalendar getSuspendTime()
  {
    return suspendTime;
  }
  
  public void setSuspendTime(XMLGregorianCalendar value)
  {
    this.suspendTime = value;
  }
  
  public Boolean isCleanPowerOff()
  {
    return cleanPowerOff;
  }
  
  public void setCleanPowerOff(Boolean value)
  {
    this.cleanPowerOff = value;
  }
}
