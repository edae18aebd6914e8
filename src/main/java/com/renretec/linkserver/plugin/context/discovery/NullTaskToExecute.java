package com.renretec.linkserver.plugin.context.discovery;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Placeholder used when no task is queued; the manager waits until notified.
 */
public class NullTaskToExecute implements TaskToExecute {
  
  @Override
  public void putToSleep(TaskTimeManager aManager) throws InterruptedException {
    // The caller must hold the manager's monitor. It waits without a timeout until addTask,
    // removeTask or stop notifies it.
    aManager.wait();
  }
  
  @Override
  public boolean isTooOld() {
    // The manager calls this only on queued RealTaskToExecute entries and never on this
    // placeholder.
    throw new NotImplementedException();
  }
  
  @Override
  public void stop() {
    throw new NotImplementedException();
  }
}
