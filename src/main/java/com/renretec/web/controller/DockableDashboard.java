/*
 * Keeps a dashboard's internal frames in a map keyed by placement constraint, with at most one
 * frame per constraint. Tables arrive either with an explicit constraint and index or with a
 * window location, which ActionHelper turns into a constraint. The frame for a constraint is
 * created the first time a table is added there. When a frame reports it has become empty, its
 * entry is dropped, so the matching getter returns null again.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.model.Renderable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DockableDashboard extends Dashboard
{
  
  /**
   * Shared by all getters and the add and remove paths; getFramesByConstraint hands out this same
   * map.
   */
  final Map<Constraints, InternalFrame> frames = new HashMap<Constraints, InternalFrame>();
  
  public DockableDashboard(DashboardProperties dp, SessionContext sessionContext)
  {
    super(dp, sessionContext);
  }
  
  /**
   * Counts occupied bands, 0 to 3: left (left sidebar, left, top sidebar), middle (top, bottom),
   * right (right, right sidebar, bottom sidebar); only top and right frames gives 2.
   */
  public Integer getBlockCount()
  {
    int blockCount = 0;
    if (getLeftSidebar() != null || getLeft() != null || getTopSidebar() != null)
    {
      ++blockCount;
    }
    if (getTop() != null || getBottom() != null)
    {
      ++blockCount;
    }
    if (getRight() != null || getRightSidebar() != null || getBottomSidebar() != null)
    {
      ++blockCount;
    }
    return blockCount;
  }
  
  public InternalFrame getRightSidebar()
  {
    return frames.get(Constraints.RIGHT_SIDEBAR);
  }
  
  public InternalFrame getTopSidebar()
  {
    return frames.get(Constraints.TOP_SIDEBAR);
  }
  
  public InternalFrame getLeftSidebar()
  {
    return frames.get(Constraints.LEFT_SIDEBAR);
  }
  
  public InternalFrame getBottomSidebar()
  {
    return frames.get(Constraints.BOTTOM_SIDEBAR);
  }
  
  public InternalFrame getLeft()
  {
    return frames.get(Constraints.LEFT_FRAME);
  }
  
  public InternalFrame getTop()
  {
    return frames.get(Constraints.TOP_FRAME);
  }
  
  public InternalFrame getBottom()
  {
    return frames.get(Constraints.BOTTOM_FRAME);
  }
  
  public InternalFrame getRight()
  {
    return frames.get(Constraints.RIGHT_FRAME);
  }
  
  @Override
  public void addTable(Constraints constraint, Renderable aRenderable, int index)
  {
    addTableWithConstraint(aRenderable, constraint, index, null);
  }
  
  @Override
  public void addTable(Renderable aRenderable, WindowLocation aWindowLocation)
  {
    // When haveTheSameTitle matches, nothing is added and no location is remembered.
    if (haveTheSameTitle(aRenderable))
    {
      return;
    }
    Constraints constraint = ActionHelper.getWindowConstraints(aWindowLocation);
    int index = aWindowLocation.getIndex();
    addTableWithConstraint(aRenderable, constraint, index, aWindowLocation);
  }
  
  public void addTableWithConstraint(Renderable aRenderable, Constraints constraint, int index, WindowLocation aWindowLocation)
  {
    InternalFrame frame = getFrameByConstraint(constraint);
    // A new frame is registered here, so later tables for the same constraint share it.
    if (frame == null)
    {
      frame = new InternalFrame(sessionContext, this);
      frames.put(constraint, frame);
    }
    frame.addTable(aRenderable, index, sessionContext);
    // Reached from the constraint-only addTable with a null location.
    rememberLocation(aRenderable, aWindowLocation);
  }
  
  @Override
  public void frameBecomeEmpty(InternalFrame frame)
  {
    Constraints k = null;
    // Frames are matched by identity; the key is removed only after the loop so the key set is not
    // modified while iterating.
    for (Constraints key : frames.keySet())
    {
      if (getFrameByConstraint(key) == frame)
      {
        k = key;
        break;
      }
    }
    if (k != null)
    {
      frames.remove(k);
    }
  }
  
  @Override
  public Collection<InternalFrame> getFrames()
  {
    // Returns the map's live values view, not a copy.
    return frames.values();
  }
  
  @Override
  public InternalFrame getFrame(WindowLocation aWindowLocation)
  {
    Constraints constraint = ActionHelper.getWindowConstraints(aWindowLocation);
    return getFrameByConstraint(constraint);
  }
  
  @Override
  public InternalFrame getFrameByConstraint(Constraints constraint)
  {
    return frames.get(constraint);
  }
  
  public Map<Constraints, InternalFrame> getFramesByConstraint()
  {
    return frames;
  }
}
