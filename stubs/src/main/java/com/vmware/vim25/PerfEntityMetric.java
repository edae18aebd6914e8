// Stand-in for PerfEntityMetric of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the performance values of one entity, as samples.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfEntityMetric extends PerfEntityMetricBase
{
  protected List<PerfMetricSeries> value;
  
  public List<PerfMetricSeries> getValue()
  {
    if (value == null)
    {
      value = new ArrayList<PerfMetricSeries>();
    }
    return value;
  }
}
