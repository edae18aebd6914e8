// Stand-in for RetrieveResult of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): one page of objects retrieved by the property collector.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult
{
  protected List<ObjectContent> objects;
  protected String token;
  
  public List<ObjectContent> getObjects()
  {
    if (objects == null)
    {
      objects = new ArrayList<ObjectContent>();
    }
    return objects;
  }
  
  public String getToken()
  {
    return token;
  }
}
