// Stand-in for ManagedObjectReference of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a reference to a server-side managed object (its type and id).
package com.vmware.vim25;

public class ManagedObjectReference
{
  protected String type;
  protected String value;
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String value)
  {
    this.type = value;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
}
