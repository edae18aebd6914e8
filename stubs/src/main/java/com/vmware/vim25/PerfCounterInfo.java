// Stand-in for PerfCounterInfo of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the description of one performance counter.
package com.vmware.vim25;

public class PerfCounterInfo
{
  protected int key;
  protected ElementDescription nameInfo;
  protected ElementDescription groupInfo;
  protected PerfSummaryType rollupType;
  
  public int getKey()
  {
    return key;
  }
  
  public void setKey(int value)
  {
    this.key = value;
  }
  
  public ElementDescription getNameInfo()
  {
    return nameInfo;
  }
  
  public void setNameInfo(ElementDescription value)
  {
    this.nameInfo = value;
  }
  
  public ElementDescription getGroupInfo()
  {
    return groupInfo;
  }
  
  public void setGroupInfo(ElementDescription value)
  {
    this.groupInfo = value;
  }
  
  public PerfSummaryType getRollupType()
  {
    return rollupType;
  }
  
  public void setRollupType(PerfSummaryType value)
  {
    this.rollupType = value;
  }
}
