/*
 * Owns the manager of the connection threads it starts. shutdown interrupts this thread unless it
 * is the calling thread, then stops the manager either way.
 */
package com.renretec.aggregate.common.util;

/**
 * A listening thread; the connection threads it starts are kept by its thread manager and shut
 * down with it.
 */
public abstract class AggreGateServerThread<T extends AggreGateThread> extends Thread
{
  private final ThreadManager<T> threadManager = new ThreadManager<T>();
  
  public ThreadManager<T> getThreadManager()
  {
    return threadManager;
  }
  
  public void shutdown()
  {
    if (Thread.currentThread() != this)
    {
      interrupt();
    }
    
    threadManager.stop();
  }
}
