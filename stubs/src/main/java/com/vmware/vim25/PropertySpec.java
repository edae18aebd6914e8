// Stand-in for PropertySpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the properties to retrieve of one object type.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec
{
  protected String type;
  protected Boolean all;
  protected List<String> pathSet;
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String value)
  {
    this.type = value;
  }
  
  public Boolean getAll()
  {
    return all;
  }
  
  public void setAll(Boolean value)
  {
    this.all = value;
  }
  
  public List<String> getPathSet()
  {
    if (pathSet == null)
    {
      pathSet = new ArrayList<String>();
    }
    return pathSet;
  }
}
