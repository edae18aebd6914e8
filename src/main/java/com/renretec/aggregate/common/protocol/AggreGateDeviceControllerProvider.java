package com.renretec.aggregate.common.protocol;

/**
 * Gives the controller of a device by the device's name.
 */
public interface AggreGateDeviceControllerProvider
{
  /**
   * Null if no device has that name.
   */
  public AggreGateDeviceController getDeviceController(String name);
}
