/*
 * Keeps the run-time state of one event of a context. Listeners are held either strongly in an
 * ordered set or weakly in a WeakHashMap, whose entries disappear once the listener is otherwise
 * unreachable. Both stores are changed under this object's monitor, so a listener is never in
 * both. Each fired event is counted and appended to a history capped by the definition's queue
 * length. setOwner must be called before dispatch can hand queued events back to the context;
 * without an owner, dispatch drops the event.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An event of one context: its definition, the listeners registered for it (strongly, or weakly
 * so they go away with their owner), the recent events fired and a counter.
 */
public class EventData implements Comparable<EventData>
{
  private final EventDefinition definition;
  
  /**
   * Null until setOwner is called; dispatch does nothing while it is null.
   */
  private AbstractContext owner;
  
  private final Set<ContextEventListener> listeners = Collections.synchronizedSet(new LinkedHashSet<ContextEventListener>());
  private final Map<ContextEventListener, Boolean> weakListeners = Collections.synchronizedMap(new WeakHashMap<ContextEventListener, Boolean>());
  
  /**
   * Guarded by its own monitor, not by this, so firing does not wait on listener changes.
   */
  private final LinkedList<Event> history = new LinkedList<Event>();
  
  /**
   * Atomic so firing and handling threads can count without locks.
   */
  private final AtomicLong fireCount = new AtomicLong();
  private final AtomicLong handleOffers = new AtomicLong();
  private final AtomicLong handleExecutions = new AtomicLong();
  
  public EventData(EventDefinition definition)
  {
    this.definition = definition;
  }
  
  void setOwner(AbstractContext owner)
  {
    this.owner = owner;
  }
  
  public EventDefinition getDefinition()
  {
    return definition;
  }
  
  /**
   * Adds a listener once; false if it was already registered.
   */
  public boolean addListener(ContextEventListener listener, boolean weak)
  {
    if (listener == null)
    {
      return false;
    }
    
    synchronized (this)
    {
      // Checks both stores, so a listener registered weakly cannot also be added strongly, or the
      // reverse.
      if (listeners.contains(listener) || weakListeners.containsKey(listener))
      {
        return false;
      }
      
      if (weak)
      {
        weakListeners.put(listener, Boolean.TRUE);
      }
      else
      {
        listeners.add(listener);
      }
      return true;
    }
  }
  
  public boolean removeListener(ContextEventListener listener)
  {
    synchronized (this)
    {
      // The strong-set result is kept in a variable so the weak map is always cleared as well,
      // whatever that first result is.
      boolean removed = listeners.remove(listener);
      return weakListeners.remove(listener) != null || removed;
    }
  }
  
  public void clearListeners()
  {
    synchronized (this)
    {
      listeners.clear();
      weakListeners.clear();
    }
  }
  
  /**
   * A snapshot of the listeners, strong ones first.
   */
  public Set<ContextEventListener> getListeners()
  {
    Set<ContextEventListener> res = new LinkedHashSet<ContextEventListener>();
    synchronized (this)
    {
      // Iterating a synchronized collection needs its own monitor held; the outer lock keeps the
      // two stores consistent with each other.
      synchronized (listeners)
      {
        res.addAll(listeners);
      }
      synchronized (weakListeners)
      {
        res.addAll(weakListeners.keySet());
      }
    }
    res.remove(null);
    return res;
  }
  
  /**
   * Keeps the event among the recent ones, dropping the oldest beyond the definition's queue
   * length.
   */
  public void registerFiredEvent(Event event)
  {
    // Counted before the queue-length check, so events are counted even when none are kept.
    fireCount.incrementAndGet();
    
    synchronized (history)
    {
      int max = definition.getQueueLength();
      // A queue length of zero or less keeps no history.
      if (max <= 0)
      {
        return;
      }
      history.add(event);
      // Trims the oldest entries first; with a queue length of 100, the 101st event pushes out the
      // first.
      while (history.size() > max)
      {
        history.removeFirst();
      }
    }
  }
  
  public List<Event> getHistory()
  {
    synchronized (history)
    {
      return new LinkedList<Event>(history);
    }
  }
  
  public long getFireCount()
  {
    return fireCount.get();
  }
  
  /**
   * How many times an event was offered to a listener.
   */
  public long getHandleOffers()
  {
    return handleOffers.get();
  }
  
  /**
   * How many times a listener handled an event.
   */
  public long getHandleExecutions()
  {
    return handleExecutions.get();
  }
  
  void registerHandleOffer()
  {
    handleOffers.incrementAndGet();
  }
  
  void registerHandleExecution()
  {
    handleExecutions.incrementAndGet();
  }
  
  public int getListenersCount()
  {
    return getListeners().size();
  }
  
  /**
   * How many recent events are kept.
   */
  public int getQueueLength()
  {
    synchronized (history)
    {
      return history.size();
    }
  }
  
  /**
   * Delivers the event to the listeners that take it asynchronously; called from the context
   * manager's event queue.
   */
  public void dispatch(Event event)
  {
    if (owner != null)
    {
      owner.deliverEvent(this, event, true);
    }
  }
  
  public int compareTo(EventData other)
  {
    return AbstractContext.compareDefinitions(definition, other.definition);
  }
  
  @Override
  public String toString()
  {
    return definition.toString();
  }
}
