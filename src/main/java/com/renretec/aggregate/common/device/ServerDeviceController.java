/*
 * Sets the lifecycle of a device-type controller. install binds it to one DeviceContext, start and
 * stop run with the device, and uninstall detaches it. Only install and uninstall declare
 * ContextException. getType and getTypeName identify the type.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Server-side logic attached to a device context by its device type (the "type" of its generic
 * properties): installed when the type is set, started and stopped with the device.
 */
public interface ServerDeviceController
{
  public void install(DeviceContext deviceContext) throws ContextException;
  
  public void uninstall() throws ContextException;
  
  public void start();
  
  public void stop();
  
  public String getType();
  
  public String getTypeName();
  
  /**
   * Name of the group that devices of this type are put in.
   */
  public String getGroupName();
  
  /**
   * @return the icon of devices of this type, or null for the default one
   */
  public String getDeviceIconId();
}
