/*
 * Single operation that undoes every context event listener registration made for one reference
 * listener.
 */
package com.renretec.aggregate.common.binding;

/**
 * Removes the context event listeners that were added for a reference listener.
 */
public interface ContextEventListenerRemover
{
  void remove();
}
