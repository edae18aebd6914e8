/*
 * Keeps listeners in a synchronized, insertion-ordered set, so each listener is held once and is
 * iterated in registration order; add and remove report whether the set changed.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.ContextEventListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The listeners registered for one event of one context, each once.
 */
public class ContextEventListenerSet implements Iterable<ContextEventListener>
{
  /**
   * The synchronized wrapper lets add, remove and contains run from several threads, and
   * LinkedHashSet keeps registration order.
   */
  private final Set<ContextEventListener> listeners = Collections.synchronizedSet(new LinkedHashSet<ContextEventListener>());
  
  public boolean add(ContextEventListener listener)
  {
    return listeners.add(listener);
  }
  
  public boolean remove(ContextEventListener listener)
  {
    return listeners.remove(listener);
  }
  
  public boolean contains(ContextEventListener listener)
  {
    return listeners.contains(listener);
  }
  
  public int size()
  {
    return listeners.size();
  }
  
  public boolean isEmpty()
  {
    return listeners.isEmpty();
  }
  
  public void clear()
  {
    listeners.clear();
  }
  
  /**
   * Iterates over a copy, so listeners may be added or removed meanwhile.
   */
  public Iterator<ContextEventListener> iterator()
  {
    // The wrapper is locked while copying, because traversing a synchronized set needs its lock;
    // without it a concurrent add could break the copy.
    synchronized (listeners)
    {
      return new LinkedHashSet<ContextEventListener>(listeners).iterator();
    }
  }
}
