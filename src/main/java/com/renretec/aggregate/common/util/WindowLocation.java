/*
 * Describes a window's placement as a bean backed by a record of FORMAT, whose static block
 * declares one field per property with titles from Cres. Every convenience constructor ends in the
 * four-argument one. That one first runs the no-argument constructor, so the bean gets FORMAT and
 * closable starts true. The DataRecord constructor instead takes every value from the record. A
 * size that is not given stays 0 until applyDefaultSize fills it.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Dimension;

/**
 * Where and how big a window opens: its state (0 docked, 1 floating, 2 hidden), the side it docks
 * to (0 left, 1 top, 2 right, 3 bottom), its index among the windows of that side, its size and
 * the dashboard that holds it.
 */
public class WindowLocation extends AggreGateBean
{
  public static final String FIELD_STATE = "state";
  public static final String FIELD_SIDE = "side";
  public static final String FIELD_INDEX = "index";
  public static final String FIELD_WIDTH = "width";
  public static final String FIELD_HEIGHT = "height";
  public static final String FIELD_CLOSABLE = "closable";
  public static final String FIELD_DASHBOARD_NAME = "dashboardName";
  public static final String FIELD_DASHBOARD_DESCRIPTION = "dashboardDescription";
  
  /**
   * Only states have constants; side and index are plain numbers that the class passes through
   * without checking.
   */
  public static final int STATE_DOCKED = 0;
  public static final int STATE_FLOATING = 1;
  public static final int STATE_HIDDEN = 2;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // Titles are looked up once, when the class loads, so FORMAT keeps the locale Cres had at that
    // moment.
    FORMAT.addField("<" + FIELD_STATE + "><I><D=" + Cres.get().getString("wlState") + ">");
    FORMAT.addField("<" + FIELD_SIDE + "><I><D=" + Cres.get().getString("wlSide") + ">");
    FORMAT.addField("<" + FIELD_INDEX + "><I><D=" + Cres.get().getString("wlIndex") + ">");
    FORMAT.addField("<" + FIELD_WIDTH + "><I><D=" + Cres.get().getString("width") + ">");
    FORMAT.addField("<" + FIELD_HEIGHT + "><I><D=" + Cres.get().getString("height") + ">");
    FORMAT.addField("<" + FIELD_CLOSABLE + "><B><A=1><D=" + Cres.get().getString("wlClosable") + ">");
    FORMAT.addField("<" + FIELD_DASHBOARD_NAME + "><S><F=N><D=" + Cres.get().getString("dashboard") + ">");
    FORMAT.addField("<" + FIELD_DASHBOARD_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("wlDashboardDescription") + ">");
  }
  
  private int state;
  private int side;
  private int index;
  private int width;
  private int height;
  // No field initializers: the bean constructor fills the fields from a record before they would run
  private boolean closable;
  private String dashboardName;
  private String dashboardDescription;
  
  public WindowLocation()
  {
    super(FORMAT);
    // Set after super(FORMAT), so a window built in code is closable unless told otherwise.
    closable = true;
  }
  
  public WindowLocation(DataRecord data)
  {
    super(data);
  }
  
  public WindowLocation(int state, Dimension size)
  {
    // Side and index become 0, which for a docked window means the first slot of side 0.
    this(state, 0, 0, size);
  }
  
  /**
   * A docked window at the side, at the index among the windows of that side.
   */
  public WindowLocation(int side, int index)
  {
    this(STATE_DOCKED, side, index, null);
  }
  
  public WindowLocation(int side, int index, Dimension size)
  {
    this(STATE_DOCKED, side, index, size);
  }
  
  public WindowLocation(int state, int side, int index)
  {
    this(state, side, index, null);
  }
  
  public WindowLocation(int state, int side, int index, Dimension size)
  {
    // Must come first: it supplies FORMAT and closable = true, which the assignments below do not
    // touch.
    this();
    this.state = state;
    this.side = side;
    this.index = index;
    // A null size leaves width and height at 0, the value applyDefaultSize treats as unset.
    if (size != null)
    {
      this.width = size.width;
      this.height = size.height;
    }
  }
  
  /**
   * Takes the default size for each dimension that was not set.
   */
  public void applyDefaultSize(Dimension defaultSize)
  {
    // With no default the size stays as it is, 0 included.
    if (defaultSize == null)
    {
      return;
    }
    // Each dimension is checked on its own, and zero or negative counts as unset: 300x0 with a
    // default of 640x480 becomes 300x480.
    if (width <= 0)
    {
      width = defaultSize.width;
    }
    if (height <= 0)
    {
      height = defaultSize.height;
    }
  }
  
  public int getState()
  {
    return state;
  }
  
  public void setState(int state)
  {
    this.state = state;
  }
  
  public int getSide()
  {
    return side;
  }
  
  public void setSide(int side)
  {
    this.side = side;
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public void setIndex(int index)
  {
    this.index = index;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public void setWidth(int width)
  {
    this.width = width;
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public void setHeight(int height)
  {
    this.height = height;
  }
  
  public boolean isClosable()
  {
    return closable;
  }
  
  public void setClosable(boolean closable)
  {
    this.closable = closable;
  }
  
  public String getDashboardName()
  {
    return dashboardName;
  }
  
  public void setDashboardName(String dashboardName)
  {
    this.dashboardName = dashboardName;
  }
  
  public String getDashboardDescription()
  {
    return dashboardDescription;
  }
  
  public void setDashboardDescription(String dashboardDescription)
  {
    this.dashboardDescription = dashboardDescription;
  }
  
  @Override
  public String toString()
  {
    // A docked window on side 2 at index 1 sized 300x480 prints as WindowLocation [state=0,
    // side=2, index=1, size=300x480]; the dashboard part is added only when dashboardName is not
    // null.
    return "WindowLocation [state=" + state + ", side=" + side + ", index=" + index + ", size=" + width + "x" + height + (dashboardName != null ? ", dashboard=" + dashboardName : "") + "]";
  }
}
