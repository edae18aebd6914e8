package com.renretec.linkserver.plugin.context.discovery;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Special {@link ThreadPoolExecutor} for discovery with a fixed number of
 * threads. A {@link TaskTimeManager} is added to stop tasks that take too long.
 */
public class DiscoveryTaskExecutor extends ThreadPoolExecutor {
  
  private TaskTimeManager manager;
  
  public DiscoveryTaskExecutor(int threadsCountInteger, long taskLimit) {
    // Core and maximum size are the same and the queue is unbounded, so the pool never grows past
    // the given thread count and extra tasks wait in the queue.
    super(threadsCountInteger, threadsCountInteger, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new DiscoveryThreadFactory());
    manager = new TaskTimeManager(taskLimit);
    manager.start();
  }
  
  /**
   * Awaits termination of this executor.
   * 
   * @param timeout
   * @param unit
   * @return false if successful termination, true otherwise
   */
  public boolean waitFinishing(long timeout, TimeUnit unit) {
    shutdown();
    boolean timedOut = true;
    try {
      timedOut = !awaitTermination(timeout, unit);
    }
    catch (InterruptedException ex) {
      DiscoveryPerformer.getLogger().debug("Exception while awaiting termination", ex);
    }
    return timedOut;
  }
  
  protected void beforeExecute(Thread aThread, Runnable aRunnable) {
    try {
      // Tasks given to submit() arrive here wrapped as futures, which the time manager needs in
      // order to cancel them; a cast failure is only logged and the task still runs.
      Future<?> runnable = (Future<?>)aRunnable;
      manager.addTask(runnable);
    }
    catch (Exception ex) {
      DiscoveryPerformer.getLogger().debug("Exception while adding task " + aRunnable, ex);
    }
    finally {
      // Runs in finally so the base hook is still called when registering with the time manager
      // fails.
      super.beforeExecute(aThread, aRunnable);
    }
  }
  
  protected void afterExecute(Runnable aRunnable, Throwable aThrowable) {
    super.afterExecute(aRunnable, aThrowable);
    try {
      // Removes the task from the time manager so that a finished task is no longer timed and
      // cancelled.
      manager.removeTask((Future<?>)aRunnable);
    }
    catch (Exception ex) {
      DiscoveryPerformer.getLogger().debug("Exception while removing task " + aRunnable, ex);
    }
  }
  
  /**
   * Stops the manager thread once the pool has fully terminated, so it does not outlive the
   * executor.
   */
  protected void terminated() {
    manager.stop();
  }
  
  /**
   * Factory that names each thread after the task it runs.
   */
  public static class DiscoveryThreadFactory implements ThreadFactory {
    
    @Override
    public Thread newThread(final Runnable r) {
      // The thread is named after the worker runnable it receives from the pool, and it only
      // delegates run() to that runnable.
      return new Thread("Discovery " + r.toString()) {
        
        public void run() {
          r.run();
        }
      };
    }
  }
  
}
