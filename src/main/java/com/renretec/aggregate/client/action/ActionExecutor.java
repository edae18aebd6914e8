package com.renretec.aggregate.client.action;

/**
 * Allows adding and removing Runnables that listen for interruption of the current action.
 */

public interface ActionExecutor
{
  /**
   * Listeners are plain Runnables and receive no details about the interruption.
   */
  public void addInterruptionListener(Runnable runnable);

  public void removeInterruptionListener(Runnable runnable);
}
