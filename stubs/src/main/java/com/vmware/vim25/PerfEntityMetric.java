// Stand-in for PerfEntityMetric of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the performance values of one entity, as samples.
package com.vmware.vim25;

public class PerfEntityMetric extends PerfEntityMetricBase
{
}
