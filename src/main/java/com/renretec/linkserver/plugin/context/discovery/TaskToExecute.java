/*
 * Task as seen by the time manager: how long to sleep, whether it is expired, and how to cancel
 * it.
 */
package com.renretec.linkserver.plugin.context.discovery;

public interface TaskToExecute {
  
  public void putToSleep(TaskTimeManager aManager) throws InterruptedException;
  
  public boolean isTooOld();
  
  public void stop();
  
}
