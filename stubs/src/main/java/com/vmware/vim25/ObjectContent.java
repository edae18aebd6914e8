// Stand-in for ObjectContent of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a retrieved object and its properties.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent
{
  protected List<DynamicProperty> propSet;
  
  public List<DynamicProperty> getPropSet()
  {
    if (propSet == null)
    {
      propSet = new ArrayList<DynamicProperty>();
    }
    return propSet;
  }
}
