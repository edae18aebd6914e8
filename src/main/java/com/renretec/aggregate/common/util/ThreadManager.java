package com.renretec.aggregate.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the threads a server started for its connections. A thread joins when it is created and
 * leaves when it shuts down; iteration runs over a snapshot, so threads may leave meanwhile.
 */
public class ThreadManager<T extends AggreGateThread> implements Iterable<T>
{
  public static final long DEFAULT_THREAD_SHUTDOWN_TIMEOUT = 10000;
  
  private final List<T> threads = new ArrayList<T>();
  
  private final long threadShutdownTimeout;
  
  public ThreadManager()
  {
    this(DEFAULT_THREAD_SHUTDOWN_TIMEOUT);
  }
  
  public ThreadManager(long threadShutdownTimeout)
  {
    this.threadShutdownTimeout = threadShutdownTimeout;
  }
  
  public void addThread(T thread)
  {
    synchronized (threads)
    {
      if (!threads.contains(thread))
      {
        threads.add(thread);
      }
    }
  }
  
  public void removeThread(T thread)
  {
    synchronized (threads)
    {
      threads.remove(thread);
    }
  }
  
  /**
   * Shuts the thread down and waits for it to end, at most the shutdown timeout.
   */
  public void interruptThread(T thread)
  {
    thread.shutdown();
    
    if (thread != Thread.currentThread())
    {
      try
      {
        thread.join(threadShutdownTimeout);
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      }
    }
    
    removeThread(thread);
  }
  
  /**
   * Shuts down every thread and waits for each to end.
   */
  public void stop()
  {
    for (T thread : getThreads())
    {
      interruptThread(thread);
    }
  }
  
  public List<T> getThreads()
  {
    synchronized (threads)
    {
      return new ArrayList<T>(threads);
    }
  }
  
  public long getThreadShutdownTimeout()
  {
    return threadShutdownTimeout;
  }
  
  @Override
  public Iterator<T> iterator()
  {
    return getThreads().iterator();
  }
}
