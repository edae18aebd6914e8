/*
 * Declares what the owner of a context tree does: start, restart and stop it, look contexts up by
 * path with or without a caller, keep mask listeners, and take change notifications for contexts
 * and their variables, functions and events. Contexts report each change through the added,
 * removed and changed callbacks. queue, the executor and the manager's own caller serve
 * asynchronous work.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Owns a context tree: finds contexts by path, learns about every change of the tree so that
 * listeners registered by context mask follow it, and runs the event queue and the executor that
 * contexts use for asynchronous work.
 */
public interface ContextManager<T extends Context>
{
  void start();
  
  void restart();
  
  void stop();
  
  T getRoot();
  
  /**
   * The context at the path, or null if there is none or the caller may not see it.
   */
  T get(String path, CallerController caller);
  
  T get(String path);
  
  /**
   * Adds the listener to the event of every context matching the mask, now and later.
   */
  void addMaskEventListener(String mask, String event, ContextEventListener listener);
  
  /**
   * The default drops the weak flag and delegates to the three-argument form, so a manager that
   * holds listeners weakly must override this method.
   */
  default void addMaskEventListener(String mask, String event, ContextEventListener listener, boolean weak)
  {
    addMaskEventListener(mask, event, listener);
  }
  
  void removeMaskEventListener(String mask, String event, ContextEventListener listener);
  
  void contextAdded(T con);
  
  void contextRemoved(T con);
  
  void contextInfoChanged(T con);
  
  void variableAdded(T con, VariableDefinition vd);
  
  void variableRemoved(T con, VariableDefinition vd);
  
  void functionAdded(T con, FunctionDefinition fd);
  
  void functionRemoved(T con, FunctionDefinition fd);
  
  void eventAdded(T con, EventDefinition ed);
  
  void eventRemoved(T con, EventDefinition ed);
  
  /**
   * Hands the event to the listeners that take it asynchronously.
   */
  void queue(EventData ed, Event ev);
  
  ExecutorService getExecutorService();
  
  /**
   * The caller the manager's own work runs as.
   */
  CallerController getCallerController();
  
  /**
   * Events waiting for asynchronous delivery, counted by context path and event name.
   */
  default Map<String, Long> getEventQueueStatistics()
  {
    // The default reports that nothing is waiting; Collections.emptyMap is immutable, so callers
    // must copy it before adding entries.
    return Collections.emptyMap();
  }
}
