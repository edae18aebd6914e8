// Stand-in for PerfQuerySpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a query of performance values of one entity.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the SDK's startTime, endTime and format.
 */
public class PerfQuerySpec
{
  protected ManagedObjectReference entity;
  protected Integer maxSample;
  protected List<PerfMetricId> metricId;
  protected Integer intervalId;
  
  public ManagedObjectReference getEntity()
  {
    return entity;
  }
  
  public void setEntity(ManagedObjectReference value)
  {
    this.entity = value;
  }
  
  public Integer getMaxSample()
  {
    return maxSample;
  }
  
  public void setMaxSample(Integer value)
  {
    this.maxSample = value;
  }
  
  public List<PerfMetricId> getMetricId()
  {
    if (metricId == null)
    {
      metricId = new ArrayList<PerfMetricId>();
    }
    return metricId;
  }
  
  public Integer getIntervalId()
  {
    return intervalId;
  }
  
  public void setIntervalId(Integer value)
  {
    this.intervalId = value;
  }
}
