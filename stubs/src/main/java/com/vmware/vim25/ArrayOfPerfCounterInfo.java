// Stand-in for ArrayOfPerfCounterInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the list of performance counters of the performance manager.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPerfCounterInfo
{
  protected List<PerfCounterInfo> perfCounterInfo;
  
  public List<PerfCounterInfo> getPerfCounterInfo()
  {
    if (perfCounterInfo == null)
    {
      perfCounterInfo = new ArrayList<PerfCounterInfo>();
    }
    return perfCounterInfo;
  }
}
