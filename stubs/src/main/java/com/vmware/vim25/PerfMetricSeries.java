// Stand-in for PerfMetricSeries of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the samples of one metric of an entity.
package com.vmware.vim25;

public class PerfMetricSeries
{
  protected PerfMetricId id;
  
  public PerfMetricId getId()
  {
    return id;
  }
  
  public void setId(PerfMetricId value)
  {
    this.id = value;
  }
}
