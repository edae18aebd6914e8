// Stand-in for ElementDescription of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the key of an element, e.g. the name or group of a
// performance counter.
package com.vmware.vim25;

public class ElementDescription
{
  protected String key;
  
  public String getKey()
  {
    return key;
  }
  
  public void setKey(String value)
  {
    this.key = value;
  }
}
