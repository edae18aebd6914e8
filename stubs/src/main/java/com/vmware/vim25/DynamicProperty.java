// Stand-in for DynamicProperty of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): one property (path and value) of a retrieved object.
package com.vmware.vim25;

public class DynamicProperty
{
  protected String name;
  protected Object val;
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String value)
  {
    this.name = value;
  }
  
  public Object getVal()
  {
    return val;
  }
  
  public void setVal(Object value)
  {
    this.val = value;
  }
}
