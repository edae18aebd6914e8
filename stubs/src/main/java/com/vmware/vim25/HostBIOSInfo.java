// Stand-in for HostBIOSInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the BIOS of a host.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class HostBIOSInfo
{
  protected String biosVersion;
  protected XMLGregorianCalendar releaseDate;
  
  public String getBiosVersion()
  {
    return biosVersion;
  }
  
  public void setBiosVersion(String value)
  {
    this.biosVersion = value;
  }
  
  public XMLGregorianCalendar getReleaseDate()
  {
    return releaseDate;
  }
  
  public void setReleaseDate(XMLGregorianCalendar value)
  {
    this.releaseDate = value;
  }
}
