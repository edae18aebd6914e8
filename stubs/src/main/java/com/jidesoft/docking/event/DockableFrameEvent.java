// Stand-in for a commercial docking framework: a state change of one dockable frame.
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;

public class DockableFrameEvent extends AWTEvent
{
  public static final int DOCKABLE_FRAME_ADDED = AWTEvent.RESERVED_ID_MAX + 5001;
  public static final int DOCKABLE_FRAME_REMOVED = DOCKABLE_FRAME_ADDED + 1;
  public static final int DOCKABLE_FRAME_SHOWN = DOCKABLE_FRAME_ADDED + 2;
  public static final int DOCKABLE_FRAME_HIDDEN = DOCKABLE_FRAME_ADDED + 3;
  public static final int DOCKABLE_FRAME_DOCKED = DOCKABLE_FRAME_ADDED + 4;
  public static final int DOCKABLE_FRAME_FLOATING = DOCKABLE_FRAME_ADDED + 5;
  public static final int DOCKABLE_FRAME_AUTOHIDDEN = DOCKABLE_FRAME_ADDED + 6;
  public static final int DOCKABLE_FRAME_MAXIMIZED = DOCKABLE_FRAME_ADDED + 7;
  public static final int DOCKABLE_FRAME_ACTIVATED = DOCKABLE_FRAME_ADDED + 8;
  public static final int DOCKABLE_FRAME_DEACTIVATED = DOCKABLE_FRAME_ADDED + 9;

  public DockableFrameEvent(DockableFrame source, int id)
  {
    super(source, id);
  }

  public DockableFrame getDockableFrame()
  {
    return (DockableFrame) getSource();
  }

  void dispatchTo(DockableFrameListener l)
  {
    switch (getID())
    {
      case DOCKABLE_FRAME_ADDED:
        l.dockableFrameAdded(this);
        break;
      case DOCKABLE_FRAME_REMOVED:
        l.dockableFrameRemoved(this);
        break;
      case DOCKABLE_FRAME_SHOWN:
        l.dockableFrameShown(this);
        break;
      case DOCKABLE_FRAME_HIDDEN:
        l.dockableFrameHidden(this);
        break;
      case DOCKABLE_FRAME_DOCKED:
        l.dockableFrameDocked(this);
        break;
      case DOCKABLE_FRAME_FLOATING:
        l.dockableFrameFloating(this);
        break;
      case DOCKABLE_FRAME_AUTOHIDDEN:
        l.dockableFrameAutohidden(this);
        break;
      case DOCKABLE_FRAME_MAXIMIZED:
        l.dockableFrameMaximized(this);
        break;
      case DOCKABLE_FRAME_ACTIVATED:
        l.dockableFrameActivated(this);
        break;
      case DOCKABLE_FRAME_DEACTIVATED:
        l.dockableFrameDeactivated(this);
        break;
      default:
        break;
    }
  }

  /**
   * Delivers this event to each listener in turn.
   */
  public void dispatch(Iterable<DockableFrameListener> listeners)
  {
    for (DockableFrameListener l : listeners)
    {
      dispatchTo(l);
    }
  }
}
