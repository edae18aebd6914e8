/*
 * Holds one process-wide ThreadPoolExecutor, created when the class loads and returned by get().
 * Core and maximum size are both 100 and the queue is unbounded, so up to 100 threads run while
 * further tasks wait in the queue.
 */
package com.renretec.aggregate.common.communication;

import com.renretec.aggregate.common.util.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool whose threads write queued commands (e.g. events for clients) to their
 * connections, so a slow peer never blocks the thread that produced the command.
 */
public class SendersPool
{
  private static final int MAX_THREADS = 100;
  private static final long KEEP_ALIVE = 60;
  
  private static final ThreadPoolExecutor POOL = createPool();
  
  private static ThreadPoolExecutor createPool()
  {
    ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("CommandSender"));
    // Lets idle threads end after 60 seconds; without it the core threads, once started, would
    // stay alive for the life of the process.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }
  
  public static ThreadPoolExecutor get()
  {
    return POOL;
  }
}
