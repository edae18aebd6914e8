// Stand-in for PropertyFilterSpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the objects and properties a property collector retrieves.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec
{
  protected List<PropertySpec> propSet;
  protected List<ObjectSpec> objectSet;
  
  public List<PropertySpec> getPropSet()
  {
    if (propSet == null)
    {
      propSet = new ArrayList<PropertySpec>();
    }
    return propSet;
  }
  
  public List<ObjectSpec> getObjectSet()
  {
    if (objectSet == null)
    {
      objectSet = new ArrayList<ObjectSpec>();
    }
    return objectSet;
  }
}
