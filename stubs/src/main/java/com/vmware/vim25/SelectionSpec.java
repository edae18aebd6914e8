// Stand-in for SelectionSpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a named selection of a property collector traversal.
package com.vmware.vim25;

public class SelectionSpec
{
  protected String name;
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String value)
  {
    this.name = value;
  }
}
