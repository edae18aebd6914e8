/*
 * Tracks the event listeners that one client session registers on a context manager, keyed by
 * context mask and event name, and forwards each add and remove to the manager. Two maps share one
 * key. The listeners map keeps the ordered lists used for duplicate checks and removal, and
 * listenerSets holds the ContextEventListenerSet that getEventListeners hands out. Both maps
 * change together under the listeners map's lock. shutdown walks a copy of every key and list and
 * removes each listener through removeMaskListener.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.event.ContextEventListenerSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one client session against a context manager, under the client's caller controller. It
 * keeps the event listeners it adds, so they can be listed per mask and event and are all removed
 * by shutdown().
 */
public abstract class AbstractClientController<T extends CallerData>
{
  private ContextManager contextManager;
  private CallerController<T> callerController;
  
  /**
   * Both maps use the key from key(), are always updated together, and are guarded by the monitor
   * of the listeners map.
   */
  private final Map<String, ContextEventListenerSet> listenerSets = new LinkedHashMap<String, ContextEventListenerSet>();
  private final Map<String, List<ContextEventListener>> listeners = new LinkedHashMap<String, List<ContextEventListener>>();
  
  public AbstractClientController()
  {
  }
  
  public AbstractClientController(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  public AbstractClientController(ContextManager contextManager, CallerController<T> callerController)
  {
    this.contextManager = contextManager;
    this.callerController = callerController;
  }
  
  public ContextManager getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  public CallerController<T> getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController<T> callerController)
  {
    this.callerController = callerController;
  }
  
  private static String key(String mask, String event)
  {
    // For example, mask "users.*" and event "info" give "users.*|info"; shutdown splits the key
    // back at the last '|'.
    return mask + "|" + event;
  }
  
  /**
   * Adds listener for the event of every context matching mask. An equal listener already added
   * for the same mask and event is not added twice. A weak listener is held weakly by the context
   * manager; this controller keeps it alive until it is removed.
   */
  public void addMaskListener(String mask, String event, ContextEventListener listener, boolean weak)
  {
    String key = key(mask, event);
    
    synchronized (listeners)
    {
      List<ContextEventListener> list = listeners.get(key);
      
      if (list == null)
      {
        list = new ArrayList<ContextEventListener>();
        listeners.put(key, list);
        listenerSets.put(key, new ContextEventListenerSet());
      }
      
      // Duplicates are found with equals. A duplicate returns before reaching the context manager,
      // so the manager never gets the same listener twice from this controller.
      if (list.contains(listener))
      {
        return;
      }
      
      list.add(listener);
      listenerSets.get(key).add(listener);
    }
    
    // The manager is called outside the lock. With no manager set, the listener is only recorded
    // here.
    if (contextManager != null)
    {
      contextManager.addMaskEventListener(mask, event, listener, weak);
    }
  }
  
  public void addMaskListener(String mask, String event, ContextEventListener listener)
  {
    addMaskListener(mask, event, listener, false);
  }
  
  /**
   * Adds a listener that stays until removed or until shutdown().
   */
  public void addNormalListener(String mask, String event, ContextEventListener listener)
  {
    addMaskListener(mask, event, listener, false);
  }
  
  public void removeMaskListener(String mask, String event, ContextEventListener listener)
  {
    String key = key(mask, event);
    ContextEventListener removed = null;
    
    synchronized (listeners)
    {
      List<ContextEventListener> list = listeners.get(key);
      
      if (list != null)
      {
        // indexOf uses equals, so the stored instance is the one taken out of both collections and
        // later handed to the manager.
        int index = list.indexOf(listener);
        
        if (index != -1)
        {
          removed = list.remove(index);
          listenerSets.get(key).remove(removed);
        }
      }
    }
    
    if (contextManager != null)
    {
      // When nothing was recorded here, the given listener is still passed to the manager.
      contextManager.removeMaskEventListener(mask, event, removed != null ? removed : listener);
    }
  }
  
  /**
   * The live set of listeners this controller added for mask and event; empty if none.
   */
  public ContextEventListenerSet getEventListeners(String mask, String event)
  {
    synchronized (listeners)
    {
      ContextEventListenerSet set = listenerSets.get(key(mask, event));
      // For an unknown key a fresh empty set is returned and not stored, so changing it has no
      // effect on this controller.
      return set != null ? set : new ContextEventListenerSet();
    }
  }
  
  /**
   * Removes every listener this controller added.
   */
  public void shutdown()
  {
    Map<String, List<ContextEventListener>> all;
    
    synchronized (listeners)
    {
      // The map is copied under the lock, and each list is copied again before iterating, because
      // removeMaskListener changes the lists. Emptied lists and their keys remain in the maps.
      all = new LinkedHashMap<String, List<ContextEventListener>>(listeners);
    }
    
    for (Map.Entry<String, List<ContextEventListener>> entry : all.entrySet())
    {
      String key = entry.getKey();
      int sep = key.lastIndexOf('|');
      
      for (ContextEventListener listener : new ArrayList<ContextEventListener>(entry.getValue()))
      {
        removeMaskListener(key.substring(0, sep), key.substring(sep + 1), listener);
      }
    }
  }
}
