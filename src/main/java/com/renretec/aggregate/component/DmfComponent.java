/*
 * Defines the hooks a hosting frame calls on its content panel: it reads layout data to save,
 * writes saved data back, asks whether closing is allowed and then releases resources. The
 * defaults save nothing, accept every close and hold nothing, so subclasses override only what
 * they need.
 */
package com.renretec.aggregate.component;

import javax.swing.JPanel;

/**
 * Base of the client's panels that a frame or dashboard hosts. It carries the frame's icon, the
 * layout data the frame saves between sessions, and the shutdown check made before the frame
 * closes.
 * 
 * @param <T> type of the frame data
 */
public abstract class DmfComponent<T> extends JPanel
{
  private String iconId;
  
  public String getIconId()
  {
    return iconId;
  }
  
  public void setIconId(String iconId)
  {
    this.iconId = iconId;
  }
  
  /**
   * The nearest enclosing component of the given class, e.g. the frame that hosts this one; null if none.
   */
  public java.awt.Container getParentComponent(Class<?> type)
  {
    // Walks up the Swing parent chain, starting from this panel.
    return javax.swing.SwingUtilities.getAncestorOfClass(type, this);
  }
  
  /**
   * Layout data to keep for the next session; null keeps what was saved before.
   */
  public T readFrameData()
  {
    return null;
  }
  
  public void writeFrameData(T data)
  {
  }
  
  /**
   * Whether the component may be closed now; a component with unsaved work may ask the user.
   */
  public boolean canShutdown()
  {
    return true;
  }
  
  /**
   * Releases what the component holds (listeners, workers) when its frame closes.
   */
  public void shutdown()
  {
  }
}
