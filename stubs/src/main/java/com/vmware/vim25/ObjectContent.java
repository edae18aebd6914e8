// Stand-in for ObjectContent of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a retrieved object and its properties.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent
{
  protected ManagedObjectReference obj;
  protected List<DynamicProperty> propSet;
  
  public ManagedObjectReference getObj()
  {
    return obj;
  }
  
  public void setObj(ManagedObjectReference value)
  {
    this.obj = value;
  }
  
  public List<DynamicProperty> getPropSet()
  {
    if (propSet == null)
    {
      propSet = new ArrayList<DynamicProperty>();
    }
    return propSet;
  }
}
