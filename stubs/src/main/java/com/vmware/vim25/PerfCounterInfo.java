// Stand-in for PerfCounterInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the description of one performance counter.
package com.vmware.vim25;

public class PerfCounterInfo
{
}
