package com.renretec.aggregate.common.device;

/**
 * The device entities (variables, functions or events) chosen to be used.
 */
public interface DeviceEntities
{
  /**
   * @return true if the entity of this name is to be read from the device
   */
  public boolean isActive(String name);
}
