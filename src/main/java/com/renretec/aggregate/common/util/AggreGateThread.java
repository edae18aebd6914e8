/*
 * Registers the thread with its manager when it is built, before start(), and deregisters it on
 * shutdown; a null manager leaves the thread unmanaged.
 */
package com.renretec.aggregate.common.util;

/**
 * A thread that a thread manager keeps from its creation to its shutdown.
 */
public class AggreGateThread extends Thread
{
  private final ThreadManager threadManager;
  private final String originalName;
  
  public AggreGateThread(ThreadManager threadManager)
  {
    this.threadManager = threadManager;
    // Read in the constructor, so it keeps the name Thread gave at creation even if a subclass
    // renames the thread later.
    this.originalName = getName();
    
    if (threadManager != null)
    {
      threadManager.addThread(this);
    }
  }
  
  /**
   * The name the thread had before subclasses renamed it, e.g. "Thread-12".
   */
  public String getOriginalName()
  {
    return originalName;
  }
  
  public ThreadManager getThreadManager()
  {
    return threadManager;
  }
  
  /**
   * Interrupts the thread (unless it shuts itself down) and removes it from its manager.
   */
  public void shutdown()
  {
    if (Thread.currentThread() != this)
    {
      interrupt();
    }
    
    if (threadManager != null)
    {
      threadManager.removeThread(this);
    }
  }
}
