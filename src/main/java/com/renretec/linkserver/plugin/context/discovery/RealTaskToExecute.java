/*
 * Tracks one running future against a time budget counted from construction, so the time manager
 * can sleep until the deadline and cancel the future once it has passed.
 */
package com.renretec.linkserver.plugin.context.discovery;

import java.util.concurrent.Future;

/**
 * Running task with a time limit; stopped by {@link TaskTimeManager} once the
 * limit has passed.
 */
public class RealTaskToExecute implements TaskToExecute {
  
  private long timeLimit;
  private long startMoment;
  private Future future;
  
  public RealTaskToExecute(Future aFuture, long taskMillisecondsLimit) {
    timeLimit = taskMillisecondsLimit;
    startMoment = getCurrentMoment();
    future = aFuture;
  }
  
  /**
   * Example: a limit of 5000 ms with a start 2000 ms ago gives 3000; the value goes negative once
   * the task is overdue.
   */
  protected long millisecondsToGo() {
    return timeLimit - (getCurrentMoment() - startMoment);
  }
  
  @Override
  public void putToSleep(TaskTimeManager aManager) throws InterruptedException {
    long t = millisecondsToGo();
    // Skipped at zero or below, because wait(0) would block until notified instead of returning.
    if (t > 0) {
      aManager.wait(t);
    }
  }
  
  @Override
  public void stop() {
    future.cancel(true);
    try {
      // Waits on the cancelled future; get throws here, and the exception is only logged.
      future.get();
    }
    catch (Exception ex) {
      DiscoveryPerformer.getLogger().debug("Exception while stopping task of " + future, ex);
    }
  }
  
  @Override
  public boolean isTooOld() {
    if (millisecondsToGo() <= 0) {
      return true;
    }
    else {
      return false;
    }
  }
  
  private static long getCurrentMoment() {
    return System.currentTimeMillis();
  }
  
  /**
   * This overloads equals with a Future parameter rather than overriding equals(Object), so it
   * matches only where the argument's static type is Future.
   */
  public boolean equals(Future aFuture) {
    return future.equals(aFuture);
  }
  
  @Override
  public int hashCode() {
    return future.hashCode();
  }
  
}
