// Stand-in for TraversalSpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a property collector traversal from an object along a property.
package com.vmware.vim25;

/**
 * No selectSet here, unlike the SDK class, which chains further traversals by it.
 */
public class TraversalSpec extends SelectionSpec
{
  protected String type;
  protected String path;
  protected Boolean skip;
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String value)
  {
    this.type = value;
  }
  
  public String getPath()
  {
    return path;
  }
  
  public void setPath(String value)
  {
    this.path = value;
  }
  
  public Boolean getSkip()
  {
    return skip;
  }
  
  public void setSkip(Boolean value)
  {
    this.skip = value;
  }
}
