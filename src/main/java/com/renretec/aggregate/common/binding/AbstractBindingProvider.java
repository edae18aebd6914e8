/*
 * Base for binding providers. It stores each registered reference listener, in registration order,
 * against the reference it watches, inside a synchronized map. Subclasses attach real listening in
 * addReferenceListener and detach it in removeReferenceListener, and they call up so that the map
 * stays in step. stop() routes every removal through that override. The write that takes a cache
 * is funnelled into the abstract four-argument write, and execution and error reports only go to
 * the bindings log.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the reference listeners of a provider, with the reference each listens to, and logs
 * executions and errors.
 */
public abstract class AbstractBindingProvider<T> implements BindingProvider<T>
{
  /**
   * A listener added twice keeps a single entry, and the later reference replaces the earlier one.
   */
  private final Map<ReferenceListener<T>, Reference> listeners = Collections.synchronizedMap(new LinkedHashMap<ReferenceListener<T>, Reference>());
  
  protected Map<ReferenceListener<T>, Reference> getListeners()
  {
    return listeners;
  }
  
  /**
   * A copy of the listeners, safe to walk while listeners come and go.
   */
  protected Map<ReferenceListener<T>, Reference> getListenersCopy()
  {
    synchronized (listeners)
    {
      // Copied under the map's lock, because iterating a synchronized map without it can fail when
      // the map changes concurrently.
      return new LinkedHashMap<ReferenceListener<T>, Reference>(listeners);
    }
  }
  
  public void start()
  {
  }
  
  /**
   * Removes all listeners.
   */
  public void stop()
  {
    List<ReferenceListener<T>> all;
    
    synchronized (listeners)
    {
      // The snapshot is taken first because each removal changes the map.
      all = new ArrayList<ReferenceListener<T>>(listeners.keySet());
    }
    
    for (ReferenceListener<T> listener : all)
    {
      removeReferenceListener(listener);
    }
  }
  
  public void writeReference(int method, Reference destination, Reference cause, Object value, ChangeCache cache) throws BindingException
  {
    // The change cache is dropped here; subclasses that override this method may use it.
    writeReference(method, destination, cause, value);
  }
  
  public abstract void writeReference(int method, Reference destination, Reference cause, Object value) throws BindingException;
  
  public void addReferenceListener(Reference ref, ReferenceListener<T> listener) throws BindingException
  {
    listeners.put(listener, ref);
  }
  
  public void removeReferenceListener(ReferenceListener<T> listener)
  {
    listeners.remove(listener);
  }
  
  public void processExecution(int method, Binding binding, EvaluationOptions options, Reference cause, Object result)
  {
    if (Log.BINDINGS.isDebugEnabled())
    {
      Log.BINDINGS.debug("Binding '" + binding + "' executed (method " + method + (cause != null ? ", cause '" + cause + "'" : "") + "): " + result);
    }
  }
  
  public void processError(Binding binding, int method, Reference cause, Exception error)
  {
    Log.BINDINGS.warn("Error processing binding '" + binding + "' (method " + method + (cause != null ? ", cause '" + cause + "'" : "") + "): " + error.getMessage(), error);
  }
}
