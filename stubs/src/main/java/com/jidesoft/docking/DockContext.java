// Stand-in for a commercial docking framework: where and how large a dockable frame starts out.
package com.jidesoft.docking;

import java.awt.Rectangle;

public class DockContext
{
  public static final int STATE_FLOATING = 1;
  public static final int STATE_AUTOHIDE = 2;
  public static final int STATE_FRAMEDOCKED = 4;

  public static final int DOCK_SIDE_NORTH = 1;
  public static final int DOCK_SIDE_SOUTH = 2;
  public static final int DOCK_SIDE_EAST = 4;
  public static final int DOCK_SIDE_WEST = 8;

  private int initMode = STATE_FRAMEDOCKED;
  private int initSide = DOCK_SIDE_WEST;
  private int initIndex;
  private Rectangle undockedBounds;
  /**
   * The autohide sizes are only stored here; this stub never shows a frame autohidden.
   */
  private int autohideWidth;
  private int autohideHeight;
  private int dockedWidth;
  private int dockedHeight;

  public int getInitMode()
  {
    return initMode;
  }

  public void setInitMode(int initMode)
  {
    this.initMode = initMode;
  }

  public int getInitSide()
  {
    return initSide;
  }

  public void setInitSide(int initSide)
  {
    this.initSide = initSide;
  }

  public int getInitIndex()
  {
    return initIndex;
  }

  public void setInitIndex(int initIndex)
  {
    this.initIndex = initIndex;
  }

  public Rectangle getUndockedBounds()
  {
    return undockedBounds;
  }

  public void setUndockedBounds(Rectangle undockedBounds)
  {
    this.undockedBounds = undockedBounds;
  }

  public int getAutohideWidth()
  {
    return autohideWidth;
  }

  public void setAutohideWidth(int autohideWidth)
  {
    this.autohideWidth = autohideWidth;
  }

  public int getAutohideHeight()
  {
    return autohideHeight;
  }

  public void setAutohideHeight(int autohideHeight)
  {
    this.autohideHeight = autohideHeight;
  }

  public int getDockedWidth()
  {
    return dockedWidth;
  }

  public void setDockedWidth(int dockedWidth)
  {
    this.dockedWidth = dockedWidth;
  }

  public int getDockedHeight()
  {
    return dockedHeight;
  }

  public void setDockedHeight(int dockedHeight)
  {
    this.dockedHeight = dockedHeight;
  }
}
