/*
 * Typed EventObject whose getSource returns the firing component as T, with no cast at the caller.
 */
package com.renretec.aggregate.client.macro;

import java.util.EventObject;

/**
 * Event of a controllable platform component, delivered to the platform event listeners.
 * 
 * @param <T> type of the component that fires it
 */
public class PlatformEvent<T> extends EventObject
{
  public PlatformEvent(T source)
  {
    super(source);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public T getSource()
  {
    // Unchecked, but it holds because the constructor takes only a T.
    return (T) super.getSource();
  }
}
