/*
 * Holds the settings of one shared link and the semaphore that limits it. The class only builds
 * these values and hands them out. Taking and releasing permits, and the pause after each
 * synchronization, are left to its callers.
 */
package com.renretec.linkserver.device;

import java.util.concurrent.Semaphore;

/**
 * A group of devices that share one physical link (a serial line, a modem, ...). At most
 * maxConcurrentDevices of them synchronize at a time, and each waits transactionDelay milliseconds
 * after its synchronization before passing the link on. Zero or fewer concurrent devices means no
 * limit.
 */
public class VirtualDeviceNetwork
{
  private final String name;
  private final String description;
  private final Semaphore semaphore;
  private final long transactionDelay;
  
  public VirtualDeviceNetwork(String name, String description, int maxConcurrentDevices, long transactionDelay)
  {
    this.name = name;
    this.description = description;
    // The semaphore is fair, so waiting devices get the link in arrival order. A limit of 2 gives
    // two permits, while 0 or -1 gives no semaphore at all, so callers of getSemaphore must allow
    // for null.
    this.semaphore = maxConcurrentDevices > 0 ? new Semaphore(maxConcurrentDevices, true) : null;
    this.transactionDelay = transactionDelay;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  /**
   * Null when the network was built with a limit of zero or less.
   */
  public Semaphore getSemaphore()
  {
    return semaphore;
  }
  
  public long getTransactionDelay()
  {
    return transactionDelay;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
