// Stand-in for AboutInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the product name and version of a vSphere server or host.
package com.vmware.vim25;

public class AboutInfo
{
  protected String name;
  protected String version;
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String value)
  {
    this.name = value;
  }
  
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String value)
  {
    this.version = value;
  }
}
