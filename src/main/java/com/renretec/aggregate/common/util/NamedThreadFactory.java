/*
 * Supplies threads to executors; the numbering is shared by all threads of one factory and starts
 * at 1, so the threads are "pool-1", "pool-2" and so on.
 */
package com.renretec.aggregate.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "<name>-<number>", with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory
{
  private final String name;
  private final int priority;
  private final AtomicInteger counter = new AtomicInteger();
  
  public NamedThreadFactory(String name)
  {
    this(name, Thread.NORM_PRIORITY);
  }
  
  public NamedThreadFactory(String name, int priority)
  {
    this.name = name;
    this.priority = priority;
  }
  
  @Override
  public Thread newThread(Runnable r)
  {
    Thread thread = new Thread(r, name + "-" + counter.incrementAndGet());
    // Daemon threads do not keep the JVM from exiting.
    thread.setDaemon(true);
    // The priority is clamped to 1..10, so 15 becomes 10 rather than making setPriority throw.
    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
    return thread;
  }
}
