// Stand-in for PerfQuerySpec of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a query of performance values of one entity.
package com.vmware.vim25;

public class PerfQuerySpec
{
}
