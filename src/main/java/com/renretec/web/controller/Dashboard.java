/*
 * A named dashboard whose content is spread over frames, at most one per Constraints slot. A frame
 * is created on the first addTable for its slot, and frameBecomeEmpty drops it again. Window
 * locations are translated to a slot through ActionHelper. addTable by location skips renderables
 * whose title is already shown and records where each one was placed. closeDashboard tries to
 * remove every table and removes the dashboard from the session's frame model only if every
 * removal succeeds.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.model.Renderable;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.faces.event.ActionEvent;

public class Dashboard
{
  private String name;
  private String title;

  public enum Constraints
  {
    LEFT_FRAME,
    TOP_FRAME,
    BOTTOM_FRAME,
    RIGHT_FRAME,
    LEFT_SIDEBAR,
    TOP_SIDEBAR,
    BOTTOM_SIDEBAR,
    RIGHT_SIDEBAR
  }
  /**
   * A missing key means that slot currently has no frame.
   */
  private Map<Constraints, InternalFrame> frames = new HashMap<Constraints, InternalFrame>();

  protected SessionContext sessionContext;

  private DashboardProperties properties;

  /**
   * Where each shown renderable was placed, kept only while the renderable is alive.
   */
  private final Map<Renderable, WindowLocation> locations = new WeakHashMap<Renderable, WindowLocation>();

  public Dashboard(String name, String title, SessionContext sessionContext)
  {
    this.name = name;
    this.title = title;
    this.sessionContext = sessionContext;
  }

  public Dashboard(DashboardProperties properties, SessionContext sessionContext)
  {
    // The title comes from the properties' description.
    this(properties.getName(), properties.getDescription(), sessionContext);
    this.properties = properties;
  }

  public DashboardProperties getProperties()
  {
    return properties;
  }

  public String getTitle()
  {
    return title;
  }

  public String getName()
  {
    return name;
  }

  public InternalFrame getRightSidebar()
  {
    return frames.get(Constraints.RIGHT_SIDEBAR);
  }

  public Collection<InternalFrame> getFrames()
  {
    return frames.values();
  }

  public InternalFrame getFrameByConstraint(Constraints constraint)
  {
    return frames.get(constraint);
  }

  public InternalFrame getFrame(WindowLocation location)
  {
    return getFrameByConstraint(ActionHelper.getWindowConstraints(location));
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

  public void addTable(Constraints constraint, Renderable r, int index)
  {
    // Creates the slot's frame lazily and hands it a reference to this dashboard.
    if (!frames.containsKey(constraint))
    {
      frames.put(constraint, new InternalFrame(sessionContext, this));
    }
    InternalFrame frame = frames.get(constraint);
    frame.addTable(r, index, sessionContext);
  }

  /**
   * Shows the renderable at the frame and index the location names, unless a renderable with the
   * same title is already shown here.
   */
  public void addTable(Renderable r, WindowLocation location)
  {
    // A duplicate title returns without placing the renderable or recording a location.
    if (haveTheSameTitle(r))
    {
      return;
    }
    addTable(ActionHelper.getWindowConstraints(location), r, location.getIndex());
    rememberLocation(r, location);
  }

  /**
   * True if some frame of this dashboard already shows a renderable with the same (non-null)
   * title.
   */
  protected boolean haveTheSameTitle(Renderable r)
  {
    String t = r.getTitle();
    if (t == null)
    {
      return false;
    }
    // The frame collection is copied before the tabs are walked.
    for (InternalFrame frame : new LinkedList<InternalFrame>(getFrames()))
    {
      for (InternalFrame.TableIndex tabIndex : frame.getTables())
      {
        for (Renderable child : tabIndex.getTabs().getChildren())
        {
          if (t.equals(child.getTitle()))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  protected void rememberLocation(Renderable r, WindowLocation location)
  {
    locations.put(r, location);
  }

  /**
   * The location the renderable was shown at through addTable(Renderable, WindowLocation), or
   * null.
   */
  public WindowLocation getLocation(Renderable r)
  {
    return locations.get(r);
  }

  public void frameBecomeEmpty(InternalFrame frame)
  {
    Constraints key = null;
    // Frames are matched by identity, and the loop stops at the first slot holding this frame. An
    // unknown frame leaves the map unchanged.
    for (Constraints constraint : frames.keySet())
    {
      if (frames.get(constraint) == frame)
      {
        key = constraint;
        break;
      }
    }
    if (key != null)
    {
      frames.remove(key);
    }
  }

  public void closeDashboard(ActionEvent e)
  {
    boolean closeDashboard = true;
    // Frames, tables and children are copied into new lists first, so removals do not disturb the
    // iteration.
    List<InternalFrame> iFrames = new LinkedList<InternalFrame>(getFrames());
    for (InternalFrame frame : iFrames)
    {
      List<InternalFrame.TableIndex> tabs = new LinkedList<InternalFrame.TableIndex>(frame.getTables());
      for (InternalFrame.TableIndex tabIndex : tabs)
      {
        List<Renderable> children = new LinkedList<Renderable>(tabIndex.getTabs().getChildren());
        for (Renderable r : children)
        {
          // A removal that returns false keeps the dashboard open. The loop still tries every
          // remaining table, so the tables that were removed stay removed.
          if (!frame.removeTable(tabIndex.getIndex(), r))
          {
            closeDashboard = false;
          }
        }
      }
    }
    if (closeDashboard)
    {
      sessionContext.getFrameModel().removeDashboard(this);
    }
  }
}
