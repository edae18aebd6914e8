package com.renretec.aggregate.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of a pool inside a thread group (e.g. one per web session), named
 * "<name>-<number>".
 */
public class ThreadGroupPoolFactory implements ThreadFactory
{
  private final ThreadGroup group;
  private final String name;
  private final AtomicInteger counter = new AtomicInteger();
  
  public ThreadGroupPoolFactory(ThreadGroup group, String name)
  {
    this.group = group;
    this.name = name;
  }
  
  @Override
  public Thread newThread(Runnable r)
  {
    Thread thread = new Thread(group, r, name + "-" + counter.incrementAndGet());
    thread.setDaemon(true);
    if (thread.getPriority() != Thread.NORM_PRIORITY)
    {
      thread.setPriority(Math.min(Thread.NORM_PRIORITY, group.getMaxPriority()));
    }
    return thread;
  }
}
