// Stand-in for PerfMetricIntSeries of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the samples of one metric as whole numbers.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfMetricIntSeries extends PerfMetricSeries
{
  protected List<Long> value;
  
  public List<Long> getValue()
  {
    if (value == null)
    {
      value = new ArrayList<Long>();
    }
    return value;
  }
}
