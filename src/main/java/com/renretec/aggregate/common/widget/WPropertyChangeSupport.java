/*
 * Extends PropertyChangeSupport so that each add or remove of a listener for all properties
 * refreshes one static monitor. The monitor keeps a weak set of the supports that currently have
 * such listeners. It can then count those beans, or log at debug level the beans whose listeners
 * were never removed, naming each bean by the source passed to the constructor.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Property change support of widget components. A shared monitor keeps track of the supports that
 * have listeners, so that the listeners left registered after a widget is closed can be reported.
 */
public class WPropertyChangeSupport extends PropertyChangeSupport
{
  private static final ListenersMonitor LISTENERS_MONITOR = new ListenersMonitor();
  
  private final transient Object source;
  
  public WPropertyChangeSupport(Object sourceBean)
  {
    super(sourceBean);
    // Kept here because the report needs the bean, and PropertyChangeSupport has no getter for its
    // source.
    this.source = sourceBean;
  }
  
  public static ListenersMonitor getListenersMonitor()
  {
    return LISTENERS_MONITOR;
  }
  
  @Override
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    super.addPropertyChangeListener(listener);
    // Runs after the change so the monitor sees the new state; hasListeners(null) considers only
    // listeners registered for all properties, which are the kind these overrides add and remove.
    LISTENERS_MONITOR.update(this);
  }
  
  @Override
  public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
  {
    super.removePropertyChangeListener(listener);
    LISTENERS_MONITOR.update(this);
  }
  
  Object getSource()
  {
    return source;
  }
  
  /**
   * Supports that currently hold listeners. The supports are weakly referenced, so a component that
   * is no longer used drops out by itself.
   */
  public static class ListenersMonitor
  {
    /**
     * Used as a weak set: the value is always TRUE, and a support that has no strong references
     * left drops out without a remove call. Iterating it requires holding the map's lock, as the
     * synchronized wrapper demands.
     */
    private final Map<WPropertyChangeSupport, Boolean> supports = Collections.synchronizedMap(new WeakHashMap<WPropertyChangeSupport, Boolean>());
    
    void update(WPropertyChangeSupport support)
    {
      if (support.hasListeners(null))
      {
        supports.put(support, Boolean.TRUE);
      }
      else
      {
        supports.remove(support);
      }
    }
    
    /**
     * Number of beans that still have listeners.
     */
    public int getRemainedCount()
    {
      synchronized (supports)
      {
        int count = 0;
        for (WPropertyChangeSupport support : supports.keySet())
        {
          // Rechecked here, so a support whose listeners went away without passing through update
          // is not counted.
          if (support.hasListeners(null))
          {
            count++;
          }
        }
        return count;
      }
    }
    
    /**
     * Logs every bean that still has listeners, with the listeners.
     */
    public void reportRemained()
    {
      synchronized (supports)
      {
        for (WPropertyChangeSupport support : supports.keySet())
        {
          PropertyChangeListener[] listeners = support.getPropertyChangeListeners();
          if (listeners.length > 0 && Log.WIDGETS.isDebugEnabled())
          {
            StringBuilder sb = new StringBuilder();
            for (PropertyChangeListener listener : listeners)
            {
              sb.append(sb.length() > 0 ? ", " : "").append(listener.getClass().getName());
            }
            Log.WIDGETS.debug("Listeners remained registered on " + support.getSource() + ": " + sb);
          }
        }
      }
    }
  }
}
