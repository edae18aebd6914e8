/*
 * Defines the contract for recognizing a device type: it reports a type name, runs a test, and
 * creates the device for a given context.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

public abstract interface CCMDeviceDetector
{
  public abstract String getTypeName();
  
  public abstract boolean test();
  
  public abstract CCMDevice createDevice(CCMContext ccmContext);
}
