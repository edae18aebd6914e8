/*
 * Split-pane widget whose left and right frames are its first and second children, by position in
 * getChildren. The frame getters read those positions, and the setters remove and re-add children
 * to keep the order left, then right. Orientation, resize weight, divider location and divider
 * size are plain properties that fire changes when set. getDependentContainersKey returns "frame",
 * which is also the key used to look up default constraints when frames are added.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;

import java.util.Iterator;

public class WSplitPanel extends WDependentContainersHolder
{
  private int orientation;
  private float resizeWeight;
  private int dividerLocation = 71;
  private int dividerSize;
  
  public WSplitPanel(String name)
  {
    super(name, "splitPanel", WSplitPanelContext.class, Cres.get().getString("wSplitPanel"), "gb_component_splitpane", "ls_widgets_split_panel");
    
    // The Float is unboxed to 0.5f for the float setter.
    setResizeWeight(new Float(0.5d));
    setDividerSize(5);
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(int orientation)
  {
    int oldOrientation = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", oldOrientation, orientation);
  }
  
  public float getResizeWeight()
  {
    return resizeWeight;
  }
  
  public void setResizeWeight(float resizeWeight)
  {
    float oldRW = this.resizeWeight;
    this.resizeWeight = resizeWeight;
    firePropertyChange("resizeWeight", oldRW, resizeWeight);
  }
  
  public int getDividerLocation()
  {
    return dividerLocation;
  }
  
  public void setDividerLocation(int dividerLocation)
  {
    int oldDL = this.dividerLocation;
    this.dividerLocation = dividerLocation;
    firePropertyChange("dividerLocation", oldDL, dividerLocation);
  }
  
  public int getDividerSize()
  {
    return dividerSize;
  }
  
  public void setDividerSize(int dividerSize)
  {
    int oldDS = this.dividerSize;
    this.dividerSize = dividerSize;
    firePropertyChange("dividerSize", oldDS, dividerSize);
  }
  
  public String getDependentContainersKey()
  {
    return "frame";
  }
  
  @Override
  public WSplitPanel clone()
  {
    return (WSplitPanel)super.clone();
  }
  
  public WSplitPanelFrame getLeftFrame()
  {
    // The loop returns on its first pass, so this yields the first child, or null when there are
    // no children.
    for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
    {
      return (WSplitPanelFrame)iterator.next();
    }
    return null;
  }
  
  public void setLeftFrame(WSplitPanelFrame leftFrame)
  {
    // The right frame is read before anything is removed: once the left frame is gone, the old
    // right frame would move to the first position and getRightFrame would no longer find it.
    WSplitPanelFrame rightFrame = getRightFrame();
    remove(getLeftFrame());
    remove(rightFrame);
    // Re-adding the left frame first and the right frame second restores the order the getters
    // depend on: children [L, R] plus a new frame N give [N, R].
    add(leftFrame, WidgetComponentUtils.getComponentDefaultConstraints(getDependentContainersKey(), getLayout()));
    if (rightFrame != null)
    {
      add(rightFrame, WidgetComponentUtils.getComponentDefaultConstraints(getDependentContainersKey(), getLayout()));
    }
  }
  
  public WSplitPanelFrame getRightFrame()
  {
    // Counts children as they are visited and returns the one at count 2: children [A, B, C] give
    // B, and fewer than two children give null.
    int i = 0;
    for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
    {
      WComponent child = (WComponent)iterator.next();
      if (++i == 2)
      {
        return (WSplitPanelFrame)child;
      }
    }
    return null;
  }
  
  public void setRightFrame(WSplitPanelFrame rightFrame)
  {
    remove(getRightFrame());
    // The new frame is appended, so it lands second only when a single child is left after the
    // removal.
    add(rightFrame, WidgetComponentUtils.getComponentDefaultConstraints(getDependentContainersKey(), getLayout()));
  }
}
