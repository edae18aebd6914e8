package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import org.jinterop.dcom.common.JIException;

/**
 * A single change that can be applied using a {@link WmiProxy}.
 */
public interface Change
{
  /**
   * Applies the change using the specified {@link WmiProxy}.
   * 
   * @param aWmiProxy
   * @throws DeviceException
   * @throws WmiException
   * @throws JIException 
   */
  public void apply(WmiProxy aWmiProxy) throws DeviceException, WmiException, JIException;
}
