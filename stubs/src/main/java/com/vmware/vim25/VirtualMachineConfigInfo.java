// Stand-in for VirtualMachineConfigInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the configuration of a virtual machine.
package com.vmware.vim25;

public class VirtualMachineConfigInfo
{
  protected String guestFullName;
  protected String alternateGuestName;
  protected String guestId;
  
  public String getGuestFullName()
  {
    return guestFullName;
  }
  
  public void setGuestFullName(String value)
  {
    this.guestFullName = value;
  }
  
  public String getAlternateGuestName()
  {
    return alternateGuestName;
  }
  
  public void setAlternateGuestName(String value)
  {
    this.alternateGuestName = value;
  }
  
  public String getGuestId()
  {
    return guestId;
  }
  
  public void setGuestId(String value)
  {
    this.guestId = value;
  }
}
