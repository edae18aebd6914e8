// Stand-in for PerfEntityMetricBase of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the performance values of one entity.
package com.vmware.vim25;

public class PerfEntityMetricBase
{
  protected ManagedObjectReference entity;
  
  public ManagedObjectReference getEntity()
  {
    return entity;
  }
  
  public void setEntity(ManagedObjectReference value)
  {
    this.entity = value;
  }
}
