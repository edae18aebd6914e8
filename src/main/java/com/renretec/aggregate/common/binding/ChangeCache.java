/*
 * Tracks bindings by identity rather than equals(), so two equal bindings still count separately;
 * markProcessed is synchronized, so concurrent marks see one another.
 */
package com.renretec.aggregate.common.binding;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * One change as it spreads through bindings: the bindings already evaluated for it. Each binding
 * is evaluated once per change, which stops cycles.
 */
public class ChangeCache
{
  private final Set<Binding> processed = Collections.newSetFromMap(new IdentityHashMap<Binding, Boolean>());
  
  /**
   * Marks a binding as evaluated; false if it already was.
   */
  public synchronized boolean markProcessed(Binding binding)
  {
    return processed.add(binding);
  }
}
