/*
 * Undoes exactly one registration: it keeps the context, event name and listener given at
 * construction and passes that same triple to the context's removeEventListener() whenever
 * remove() is called.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.event.ContextEventListener;

/**
 * Removes one listener of one event of one context.
 */
public class ContextSingleEventListenerRemover implements ContextEventListenerRemover
{
  private final Context context;
  private final String event;
  private final ContextEventListener listener;
  
  public ContextSingleEventListenerRemover(Context context, String event, ContextEventListener listener)
  {
    this.context = context;
    this.event = event;
    this.listener = listener;
  }
  
  public void remove()
  {
    context.removeEventListener(event, listener);
  }
}
