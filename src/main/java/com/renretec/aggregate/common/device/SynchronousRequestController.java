/*
 * Marks a request as synchronous by its class alone. It adds no behavior to
 * DefaultRequestController beyond a constructor that takes only a lock timeout.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.DefaultRequestController;

/**
 * A request that reads or writes a device setting on the device itself, at once, instead of
 * through the server cache. The lock timeout bounds the wait for the device.
 */
public class SynchronousRequestController extends DefaultRequestController
{
  public SynchronousRequestController()
  {
  }
  
  public SynchronousRequestController(Long lockTimeout)
  {
    // The first argument of the parent constructor is passed as null.
    super(null, lockTimeout);
  }
}
