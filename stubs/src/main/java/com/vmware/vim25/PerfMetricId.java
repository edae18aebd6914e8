// Stand-in for PerfMetricId of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a performance counter and its instance.
package com.vmware.vim25;

public class PerfMetricId
{
  protected int counterId;
  protected String instance;
  
  public int getCounterId()
  {
    return counterId;
  }
  
  public void setCounterId(int value)
  {
    this.counterId = value;
  }
  
  public String getInstance()
  {
    return instance;
  }
  
  public void setInstance(String value)
  {
    this.instance = value;
  }
}
