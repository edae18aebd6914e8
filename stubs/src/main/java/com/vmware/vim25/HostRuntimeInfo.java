// Stand-in for HostRuntimeInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the runtime state of a host.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class HostRuntimeInfo
{
  protected HostSystemPowerState powerState;
  protected XMLGregorianCalendar bootTime;
  
  public HostSystemPowerState getPowerState()
  {
    return powerState;
  }
  
  public void setPowerState(HostSystemPowerState value)
  {
    this.powerState = value;
  }
  
  public XMLGregorianCalendar getBootTime()
  {
    return bootTime;
  }
  
  public void setBootTime(XMLGregorianCalendar value)
  {
    this.bootTime = value;
  }
}
