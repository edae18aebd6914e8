/*
 * Mutable holder for a frame's divider location, which stays null when none was given, as with the
 * no-argument constructor.
 */
package com.renretec.aggregate.component.systemtree;

public class SystemTreeFrameData
{
  
  private Integer dividerLocation;
  
  public SystemTreeFrameData()
  {
  }
  
  public SystemTreeFrameData(Integer dividerLocation)
  {
    this.dividerLocation = dividerLocation;
  }
  
  public Integer getDividerLocation()
  {
    return dividerLocation;
  }
  
  public void setDividerLocation(Integer dividerLocation)
  {
    this.dividerLocation = dividerLocation;
  }
  
}
