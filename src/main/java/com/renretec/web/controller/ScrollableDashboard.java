/*
 * Groups renderables into frames keyed by their window location's index, creating a frame the
 * first time an index is seen and sizing each renderable from its location.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.web.SessionContext;
import com.renretec.web.model.Renderable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Dashboard that keeps its frames by window location index.
 */

public class ScrollableDashboard extends Dashboard
{
  /**
   * getFrames returns this map's live values view.
   */
  Map<Integer, InternalFrame> framesByIndex = new HashMap<Integer, InternalFrame>();
  
  public ScrollableDashboard(DashboardProperties dp, SessionContext aSessionContext)
  {
    super(dp, aSessionContext);
  }

  @Override
  public Collection<InternalFrame> getFrames()
  {
    return framesByIndex.values();
  }

  @Override
  public InternalFrame getFrame(WindowLocation aWindowLocation)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addTable(Renderable aRenderable, WindowLocation aWindowLocation)
  {
    // When haveTheSameTitle is true, returns before any frame is created or resized.
    if(haveTheSameTitle(aRenderable))
      return;

    int index = aWindowLocation.getIndex();
    // Renderables with the same index, e.g. two at index 3, share one frame.
    if(!framesByIndex.containsKey(index))
      framesByIndex.put(index, new InternalFrame(sessionContext, this));

    InternalFrame frame = framesByIndex.get(index);
    aRenderable.setHeight(aWindowLocation.getHeight());
    aRenderable.setWidth(aWindowLocation.getWidth());
    
    frame.addTable(aRenderable, index, sessionContext);
    rememberLocation(aRenderable, aWindowLocation);
  }

  @Override
  public void frameBecomeEmpty(InternalFrame frame)
  {
  }

  @Override
  public InternalFrame getFrameByConstraint(Constraints aConstraint)
  {
    // Ignores the constraint and takes HashMap's first value; with no frames, next() throws
    // NoSuchElementException.
    return getFrames().iterator().next();
  }
}
