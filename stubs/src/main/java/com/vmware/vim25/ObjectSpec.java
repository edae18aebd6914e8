// Stand-in for ObjectSpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the starting object of a property collector retrieval.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec
{
  protected ManagedObjectReference obj;
  protected Boolean skip;
  protected List<SelectionSpec> selectSet;
  
  public ManagedObjectReference getObj()
  {
    return obj;
  }
  
  public void setObj(ManagedObjectReference value)
  {
    this.obj = value;
  }
  
  public Boolean getSkip()
  {
    return skip;
  }
  
  public void setSkip(Boolean value)
  {
    this.skip = value;
  }
  
  public List<SelectionSpec> getSelectSet()
  {
    if (selectSet == null)
    {
      selectSet = new ArrayList<SelectionSpec>();
    }
    return selectSet;
  }
}
