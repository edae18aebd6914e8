/*
 * Keeps a queue of cached values and releases the oldest ones while heap use stays above a
 * percentage threshold. Registering a reference starts, once, a daemon thread that calls check
 * every CHECK_PERIOD milliseconds, and check can also be called directly. REFERENCES is shared by
 * callers and that thread and is touched only under its own monitor. It holds references in
 * registration order, so removing from the front releases the oldest first.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Watches the memory of the virtual machine. While the used share of the maximum heap is above
 * the threshold, the oldest registered cached values are released so the garbage collector may
 * take them.
 */
public class WatchDog
{
  public static final int DEFAULT_MEMORY_USAGE_THRESHOLD = 80;
  
  /**
   * Pause between two checks of the background thread, in milliseconds as Thread.sleep takes it.
   */
  private static final long CHECK_PERIOD = 1000;
  
  /**
   * Volatile so the watchdog thread sees a threshold set from another thread.
   */
  private static volatile int memoryUsageThreshold = DEFAULT_MEMORY_USAGE_THRESHOLD;
  
  private static final LinkedList<WatchDogReference> REFERENCES = new LinkedList<WatchDogReference>();
  
  private static Thread thread;
  
  /**
   * The used share of the maximum heap, in percent, above which cached values are released. Null
   * keeps the current threshold.
   */
  public static void setMemoryUsageThreshold(Integer threshold)
  {
    if (threshold != null)
    {
      memoryUsageThreshold = threshold;
    }
  }
  
  public static int getMemoryUsageThreshold()
  {
    return memoryUsageThreshold;
  }
  
  public static void addValueToReferenceList(WatchDogReference reference)
  {
    synchronized (REFERENCES)
    {
      REFERENCES.add(reference);
    }
    ensureStarted();
  }
  
  public static int getReferenceCount()
  {
    synchronized (REFERENCES)
    {
      return REFERENCES.size();
    }
  }
  
  public static int getMemoryUsage()
  {
    Runtime rt = Runtime.getRuntime();
    long used = rt.totalMemory() - rt.freeMemory();
    // Used heap as a truncated percentage of the maximum: with total 512 MB, free 128 MB and max
    // 1024 MB, used is 384 MB and the result is 37. The product is computed as a long, so it
    // cannot overflow before the division.
    return (int) (used * 100 / rt.maxMemory());
  }
  
  /**
   * Forgets references already cleared and, while memory usage is above the threshold, releases
   * the oldest ones. Returns how many were released.
   */
  public static int check()
  {
    int released = 0;
    
    synchronized (REFERENCES)
    {
      Iterator<WatchDogReference> it = REFERENCES.iterator();
      while (it.hasNext())
      {
        WatchDogReference ref = it.next();
        // Null means the value was released and then collected, or the reference was cleared; such
        // entries are dropped before anything new is released.
        if (ref.get() == null)
        {
          it.remove();
        }
      }
      
      // Usage is read again on every round but falls only when the collector runs, so one pass may
      // release many or all queued references.
      while (!REFERENCES.isEmpty() && getMemoryUsage() > memoryUsageThreshold)
      {
        REFERENCES.removeFirst().release();
        released++;
        
        // Releasing alone frees nothing, so the collector is asked to run once in a while.
        if (released % 1000 == 0)
        {
          System.gc();
        }
      }
    }
    
    if (released > 0)
    {
      Log.CONTEXT_VARIABLES.debug("Memory watchdog released " + released + " cached values");
    }
    
    return released;
  }
  
  /**
   * Synchronized on the class, so two concurrent first registrations still start only one thread.
   */
  private static synchronized void ensureStarted()
  {
    if (thread != null)
    {
      return;
    }
    
    thread = new Thread(new Runnable()
    {
      public void run()
      {
        while (!Thread.currentThread().isInterrupted())
        {
          try
          {
            Thread.sleep(CHECK_PERIOD);
            check();
          }
          catch (InterruptedException ex)
          {
            // An interrupt during the sleep ends the thread; any other error from check is logged
            // and the loop goes on.
            break;
          }
          catch (Throwable ex)
          {
            Log.CONTEXT.error("Memory watchdog error", ex);
          }
        }
      }
    }, "MemoryWatchDog");
    thread.setDaemon(true);
    thread.start();
  }
}
